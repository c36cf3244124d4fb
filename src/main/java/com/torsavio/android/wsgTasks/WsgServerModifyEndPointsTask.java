/*
 * Sends a PUT to the account's endpoints path, with an XML body that describes this device as a
 * MODIFY of one endpoint. buildRequest chooses the endpoint type and the value for the device.mdn
 * attribute. A tablet uses "cloud.tablet" with accountName; a phone uses "cloud" with getMdn, or
 * with accountName when getMdn returns null. appendEndpointXml then writes the XML into the
 * inherited requestBody and returns that same builder.
 */
package com.torsavio.android.wsgTasks;

import com.torsavio.android.wsg.Params;
import com.torsavio.android.wsg.WsgServerManager;
import com.torsavio.android.wsg.WsgService;

import java.util.Hashtable;

public class WsgServerModifyEndPointsTask extends WsgServerAbstractTask implements Params {

    public WsgServerModifyEndPointsTask(final WsgService wsgService,
            final WsgServerManager manager, final Hashtable<String, Object> hashtable) {
        super(wsgService, manager, hashtable);
    }

    @Override
    public final void buildRequest() {
        if (tabletDevice) {
            if (phoneNumber != null) {
                // Adds the digit 1 to the end of the inherited phoneNumber field; for example
                // "555" becomes "5551". The tablet body below takes accountName, not this field.
                phoneNumber = phoneNumber + "1";
            }
            // appendEndpointXml returns requestBody itself, so this assignment keeps the same
            // builder.
            requestBody = appendEndpointXml(softwareVersion, accountName, "cloud.tablet", deviceId,
                    deviceName, deviceModel, baseModel);
        } else {
            // A phone uses the number from getMdn and falls back to accountName when getMdn
            // returns null.
            String mdn = getMdn();
            if (mdn != null) {
                requestBody = appendEndpointXml(softwareVersion, mdn, "cloud", deviceId, deviceName,
                        deviceModel, baseModel);
            } else {
                requestBody = appendEndpointXml(softwareVersion, accountName, "cloud", deviceId,
                        deviceName, deviceModel, baseModel);
            }
        }
        final String uriPrefix = "/wsg/public/nab/v1/";
        // The URL always uses accountName, whichever value went into device.mdn.
        prepareRequest("PUT", uriPrefix + accountName + "/endpoints");
    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.android.wsgTasks.WsgServerAbstractTask#addHeaders()
     */
    @Override
    public final void addHeaders() {

    }

    /**
     * Appends the endpoint modify request XML to the request body and returns the body.
     */
    private StringBuilder appendEndpointXml(final String softwareVersion,
            final String phoneNumber, final String endpointType, final String endpointId,
            final String endpointName, String devModel, String baseModel) {
        // The phoneNumber parameter shadows the inherited field, so device.mdn gets the value the
        // caller passed in. A tab character separates the endpointtype and endpointid attributes
        // inside the start tag.
        requestBody
                .append(
                        "<f1:access-point-opers-request xsi:schemaLocation=\"http://www.sync.example/xmlns/f1 EndPointOperations.xsd\" ")
                .append("xmlns:f1=\"http://www.sync.example/xmlns/f1\" ")
                .append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> <f1:MODIFY>")
                .append("<f1:endpoint endpointtype=\"").append(endpointType).append("\"\t")
                .append("endpointid=\"").append(endpointId).append("\">").append("<f1:name>")
                .append(endpointName).append("</f1:name><f1:attributes>")
                .append("<f1:attribute name=\"device.mdn\" value=\"").append(phoneNumber)
                .append("\"/>").append("<f1:attribute name=\"device.model\" ")
                .append(" value=\"").append(devModel).append("\"/>")
                .append("<f1:attribute name=\"device.base.model\" ").append(" value=\"")
                .append(baseModel).append("\"/>");

        // app.install.date is written on every call, as whatever getGmtTimestamp returns followed
        // by " GMT".
        requestBody.append("<f1:attribute name=\"app.install.date\" ").append(" value=\"")
                .append(getGmtTimestamp()).append(" GMT").append("\"/>");

        // device.client.version is left out when the version is null. The other attributes are
        // written even when null, and then show as the text "null".
        if (softwareVersion != null) {
            requestBody.append("<f1:attribute name=\"device.client.version\" ")
                    .append(" value=\"").append(softwareVersion).append("\"/>");
        }
        requestBody.append("</f1:attributes></f1:endpoint>").append("</f1:MODIFY>")
                .append("</f1:access-point-opers-request>");
        return requestBody;
    }
}
