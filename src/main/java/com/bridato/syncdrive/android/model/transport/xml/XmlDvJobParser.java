/*
 * Reads a job status document into a Job. Status, link and uid are copied from their elements. A
 * files element hands the same pull parser to an XmlFileParser from the injected factory, which
 * reads the rest of the document into file nodes. parseJob wraps the parse so that closeStream
 * runs on every exit, including exceptions.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import android.util.Xml;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.Job;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlDvJobParser extends BaseParser {

    private final XmlFileParserFactory fileParserFactory;

    public XmlDvJobParser(Converter converter, Log log, XmlFileParserFactory fileParserFactory,
                          InputStream inputStream) {
        super(converter, log, inputStream);
        this.fileParserFactory = fileParserFactory;
    }

    public final Job parseJob() throws IOException, XmlPullParserException {
        try {
            return parseJobStream();
        } finally {
            closeStream();
        }
    }

    private Job parseJobStream() throws IOException, XmlPullParserException {
    	String tag = "XmlDvJobParser";
        log.debug(tag, "> parseJob");
        XmlPullParser xmp = Xml.newPullParser();
        xmp.setInput(inputStream, null);
        int eventType = xmp.getEventType();
        Job job = new Job();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // getName is called for every event and is null for events that are not tags. That is
            // harmless, because name is only dereferenced inside the tag cases.
            String name = xmp.getName();
            log.debug(tag, "name=%s", name);
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (name.equalsIgnoreCase("status")) {
                        String statusString = xmp.nextText();
                        job.setStatus(statusString);
                    }
                    if (name.equalsIgnoreCase("link")) {
                        String link = xmp.nextText();
                        job.setLink(link);
                    }
                    if (name.equalsIgnoreCase("uid")) {
                        String uid = xmp.nextText();
                        job.setUid(uid);
                    }
                    if (name.equalsIgnoreCase("files")) {
                        // The file parser reads on from this parser's current position and
                        // consumes everything after the files start tag. The job is therefore
                        // returned at once, and elements after files are never read into it.
                        XmlFileParser fileParser = fileParserFactory.createParser(xmp);
                        job.setFileNodes(fileParser.parseFiles());
                        return job;

                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (name.equalsIgnoreCase("job")) {
                        log.debug(tag, "< parseSncConfig, return sncConfig");
                        // An early return at the job end tag leaves closing the stream to parseJob.
                        return job;
                    }
                    break;
            }
            eventType = xmp.next();
        }
        log.debug(tag, "< parseSncConfig, return null");
        // Reached only when the document ends with neither a job end tag nor a files element;
        // callers get null in that case.
        return null;
    }
}
