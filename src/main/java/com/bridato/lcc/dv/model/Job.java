/*
 * Models a job's uid, status, error and result as named properties that are filled and read
 * through addValue, getValue, putProperty and getChildNames; "link" and other names pass up to
 * Linkable. Unlike Linkable's, these overrides are final, so a subclass cannot change how Job's
 * own names map to fields. The four getters read the same fields that addValue writes.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

public class Job extends Linkable {
    private static final String[] propertyNames = { "uid",
            "status",
            "error",
            "result",
            "link" };
    protected String uid;
    protected String status;
    /**
     * putProperty declares this property's type as the Error class in this model package.
     */
    protected Error error;
    protected JobResult result;

    /**
     * Runs after Linkable's constructor and replaces its path with "Job".
     */
    public Job() {
        this.path = "Job";
        this.kind = "http://dv.bridato.com/ns/1.0";
    }

    public final String getUid() {
        return this.uid;
    }

    public final String getStatus() {
        return this.status;
    }

    public final Error getError() {
        return this.error;
    }

    public final JobResult getResult() {
        return this.result;
    }

    /**
     * All four properties are scalar, so each call replaces the previous value. A value of the
     * wrong type throws ClassCastException at the cast.
     */
    @Override
    public final void addValue( final String propName,
                                final Object propValue ) {
        if( "uid".equals( propName ) ) {
            this.uid = (String) propValue;
        } else if( "status".equals( propName ) ) {
            this.status = (String) propValue;
        } else if( "error".equals( propName ) ) {
            this.error = (Error) propValue;
        } else if( "result".equals( propName ) ) {
            this.result = (JobResult) propValue;
        } else {
            super.addValue( propName, propValue );
        }
    }

    @Override
    public final Object getValue( final String propName ) {
        Object propValue;
        if( "uid".equals( propName ) ) {
            propValue = this.uid;
        } else if( "status".equals( propName ) ) {
            propValue = this.status;
        } else if( "error".equals( propName ) ) {
            propValue = this.error;
        } else if( "result".equals( propName ) ) {
            propValue = this.result;
        } else {
            propValue = super.getValue( propName );
        }
        return propValue;
    }

    /**
     * The label is set to Job first and is replaced by Linkable's when the name falls through, as
     * for "link".
     */
    @Override
    public final void putProperty( final String propName,
                                   final PropertyInfo propInfo ) {
        propInfo.label = "com.bridato.lcc.dv.model.Job";
        propInfo.namespace = "http://dv.bridato.com/ns/1.0";
        if( "uid".equals( propName ) ) {
            propInfo.name = "uid";
            propInfo.type = "java.lang.String";
            propInfo.flags = 8;
        } else if( "status".equals( propName ) ) {
            propInfo.name = "status";
            propInfo.type = "java.lang.String";
            propInfo.flags = 8;
        } else if( "error".equals( propName ) ) {
            propInfo.name = "error";
            propInfo.type = "com.bridato.lcc.dv.model.Error";
            propInfo.flags = 8;
        } else if( "result".equals( propName ) ) {
            propInfo.name = "result";
            propInfo.type = "com.bridato.lcc.dv.model.JobResult";
            propInfo.flags = 8;
        } else {
            super.putProperty( propName,
                               propInfo );
        }
    }

    /**
     * Array order is uid, status, error, result, then link from Linkable.
     */
    @Override
    public final String[] getChildNames() {
        return Job.propertyNames;
    }
}
