/*
 * Maps file extensions to icon drawable ids in two parallel sets, default and alternate, both
 * filled once in the constructor. getIconResource picks the set by a flag and lowercases the
 * extension. It returns the mapped id, or the caller's fallback when the extension is missing,
 * empty, unmapped, mapped to null or mapped to that set's placeholder drawable. The maps are never
 * changed after construction.
 */
package com.bridato.syncdrive.android.ui.util;

import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;
import com.bridato.syncdrive.android.ui.R;

@Singleton
public class ShareIconsHelper {

    /**
     * Key is a lowercase extension; a null value marks an extension that is known but has no icon
     * of its own, and lookup treats it like an absent key.
     */
    private HashMap<String, Integer> defaultIcons = new HashMap<String, Integer>();
    /**
     * Holds the same keys as defaultIcons, pointing at the alternate drawables; an extension added
     * to one map needs adding to the other, or the two sets will behave differently.
     */
    private HashMap<String, Integer> alternateIcons = new HashMap<String, Integer>();

    /**
     * Filling order does not matter, since each map has its own initializer and no key depends on
     * another.
     */
    @Inject
    public ShareIconsHelper() {
        initMapDefault();
        initMapAlternate();
    }

    private void initMapAlternate() {
        alternateIcons.put("pdf", R.drawable.filetype_alt_pdf);
        alternateIcons.put("rar", R.drawable.filetype_alt_rar);
        // Null entries keep the key present, but getIconResource still returns the fallback for
        // them.
        alternateIcons.put("rdf", null);
        alternateIcons.put("rss", null);
        alternateIcons.put("zip", R.drawable.filetype_alt_zip);

        alternateIcons.put("doc", R.drawable.filetype_alt_doc);
        alternateIcons.put("dot", R.drawable.filetype_alt_dot);
        alternateIcons.put("docx", R.drawable.filetype_alt_docx);
        // Template and variant extensions reuse a base icon: dotx shows the doc icon, and xlt and
        // xltx show the xls icon.
        alternateIcons.put("dotx", R.drawable.filetype_alt_doc);

        alternateIcons.put("xls", R.drawable.filetype_alt_xls);
        alternateIcons.put("xlsx", R.drawable.filetype_alt_xlsx);
        alternateIcons.put("xlt", R.drawable.filetype_alt_xls);
        alternateIcons.put("xltx", R.drawable.filetype_alt_xls);

        alternateIcons.put("pps", R.drawable.filetype_alt_pps);
        alternateIcons.put("ppt", R.drawable.filetype_alt_ppt);
        alternateIcons.put("pptx", R.drawable.filetype_alt_pptx);
        // pot, potx and ppsx all share the pps icon instead of having their own.
        alternateIcons.put("pot", R.drawable.filetype_alt_pps);
        alternateIcons.put("potx", R.drawable.filetype_alt_pps);
        alternateIcons.put("ppsx", R.drawable.filetype_alt_pps);

        alternateIcons.put("ps", R.drawable.filetype_alt_ps);
        alternateIcons.put("rtf", R.drawable.filetype_alt_rtf);
        alternateIcons.put("xhtml", null);
        alternateIcons.put("xmf", null);
        alternateIcons.put("mxmf", null);

        alternateIcons.put("mpga", null);
        alternateIcons.put("mpega", null);
        alternateIcons.put("mp2", null);
        alternateIcons.put("mp3", R.drawable.filetype_alt_mp3);
        alternateIcons.put("m4a", null);
        alternateIcons.put("wav", null);

        alternateIcons.put("bmp", R.drawable.filetype_alt_bmp);
        alternateIcons.put("gif", R.drawable.filetype_alt_gif);
        alternateIcons.put("jpeg", R.drawable.filetype_alt_jpeg);
        alternateIcons.put("jpg", R.drawable.filetype_alt_jpg);
        alternateIcons.put("jpe", null);
        alternateIcons.put("png", R.drawable.filetype_alt_png);

        alternateIcons.put("csv", R.drawable.filetype_alt_csv);
        alternateIcons.put("css", null);
        alternateIcons.put("htm", R.drawable.filetype_alt_htm);
        alternateIcons.put("html", R.drawable.filetype_alt_html);
        alternateIcons.put("323", null);
        alternateIcons.put("uls", null);

        alternateIcons.put("txt", R.drawable.filetype_alt_txt);
        alternateIcons.put("asc", null);
        // "text" is an alias that shows the same icon as "txt".
        alternateIcons.put("text", R.drawable.filetype_alt_txt);
        alternateIcons.put("diff", null);
        alternateIcons.put("po", null);
        alternateIcons.put("rtx", null);
        alternateIcons.put("phps", null);
        alternateIcons.put("tsv", null);
        alternateIcons.put("xml", R.drawable.filetype_alt_xml);

        alternateIcons.put("cls", null);
        alternateIcons.put("vcs", null);
        alternateIcons.put("vcf", null);

        alternateIcons.put("3g2", R.drawable.filetype_alt_3g2);
        alternateIcons.put("dv", null);
        alternateIcons.put("m4v", null);
        alternateIcons.put("mpeg", null);
        alternateIcons.put("mpg", null);
        alternateIcons.put("mpe", null);
        alternateIcons.put("mp4", R.drawable.filetype_alt_mp4);
        alternateIcons.put("wm", null);
        alternateIcons.put("wmv", null);
        alternateIcons.put("wmx", null);
        alternateIcons.put("wvx", null);
        alternateIcons.put("avi", null);

        alternateIcons.put("wpd", R.drawable.filetype_alt_wpd);
        alternateIcons.put("wps", R.drawable.filetype_alt_wps);
        alternateIcons.put("wpt", R.drawable.filetype_alt_wpt);

        alternateIcons.put("odp", R.drawable.filetype_alt_odp);
        alternateIcons.put("ods", R.drawable.filetype_alt_ods);
        alternateIcons.put("odt", R.drawable.filetype_alt_odt);
    }

    /**
     * Mirrors initMapAlternate key for key, using the default drawables.
     */
    private void initMapDefault() {
        defaultIcons.put("pdf", R.drawable.filetype_pdf);
        defaultIcons.put("rar", R.drawable.filetype_rar);
        defaultIcons.put("rdf", null);
        defaultIcons.put("rss", null);
        defaultIcons.put("zip", R.drawable.filetype_zip);

        defaultIcons.put("doc", R.drawable.filetype_doc);
        defaultIcons.put("dot", R.drawable.filetype_dot);
        defaultIcons.put("docx", R.drawable.filetype_docx);
        defaultIcons.put("dotx", R.drawable.filetype_doc);

        defaultIcons.put("xls", R.drawable.filetype_xls);
        defaultIcons.put("xlsx", R.drawable.filetype_xlsx);
        defaultIcons.put("xlt", R.drawable.filetype_xls);
        defaultIcons.put("xltx", R.drawable.filetype_xls);

        defaultIcons.put("pps", R.drawable.filetype_pps);
        defaultIcons.put("ppt", R.drawable.filetype_ppt);
        defaultIcons.put("pptx", R.drawable.filetype_pptx);
        defaultIcons.put("pot", R.drawable.filetype_pps);
        defaultIcons.put("potx", R.drawable.filetype_pps);
        defaultIcons.put("ppsx", R.drawable.filetype_pps);

        defaultIcons.put("ps", R.drawable.filetype_ps);
        defaultIcons.put("rtf", R.drawable.filetype_rtf);
        defaultIcons.put("xhtml", null);
        defaultIcons.put("xmf", null);
        defaultIcons.put("mxmf", null);

        defaultIcons.put("mpga", null);
        defaultIcons.put("mpega", null);
        defaultIcons.put("mp2", null);
        defaultIcons.put("mp3", R.drawable.filetype_mp3);
        defaultIcons.put("m4a", null);
        defaultIcons.put("wav", null);

        defaultIcons.put("bmp", R.drawable.filetype_bmp);
        defaultIcons.put("gif", R.drawable.filetype_gif);
        defaultIcons.put("jpeg", R.drawable.filetype_jpeg);
        defaultIcons.put("jpg", R.drawable.filetype_jpg);
        defaultIcons.put("jpe", null);
        defaultIcons.put("png", R.drawable.filetype_png);

        defaultIcons.put("csv", R.drawable.filetype_csv);
        defaultIcons.put("css", null);
        defaultIcons.put("htm", R.drawable.filetype_htm);
        defaultIcons.put("html", R.drawable.filetype_html);
        defaultIcons.put("323", null);
        defaultIcons.put("uls", null);

        defaultIcons.put("txt", R.drawable.filetype_txt);
        defaultIcons.put("asc", null);
        defaultIcons.put("text", R.drawable.filetype_txt);
        defaultIcons.put("diff", null);
        defaultIcons.put("po", null);
        defaultIcons.put("rtx", null);
        defaultIcons.put("phps", null);
        defaultIcons.put("tsv", null);
        defaultIcons.put("xml", R.drawable.filetype_xml);

        defaultIcons.put("cls", null);
        defaultIcons.put("vcs", null);
        defaultIcons.put("vcf", null);

        defaultIcons.put("3g2", R.drawable.filetype_3g2);
        defaultIcons.put("dv", null);
        defaultIcons.put("m4v", null);
        defaultIcons.put("mpeg", null);
        defaultIcons.put("mpg", null);
        defaultIcons.put("mpe", null);
        defaultIcons.put("mp4", R.drawable.filetype_mp4);
        defaultIcons.put("wm", null);
        defaultIcons.put("wmv", null);
        defaultIcons.put("wmx", null);
        defaultIcons.put("wvx", null);
        defaultIcons.put("avi", null);

        defaultIcons.put("wpd", R.drawable.filetype_wpd);
        defaultIcons.put("wps", R.drawable.filetype_wps);
        defaultIcons.put("wpt", R.drawable.filetype_wpt);

        defaultIcons.put("odp", R.drawable.filetype_odp);
        defaultIcons.put("ods", R.drawable.filetype_ods);
        defaultIcons.put("odt", R.drawable.filetype_odt);
    }

    /**
     * Returns icon filetype resource id
     *
     * @param fileType  file extension
     * @param iconId    resource id returned when no icon is mapped for the extension
     * @param isNew1    whether to take the icon from the alternate icon set
     * @return the mapped icon resource id, or iconId
     */
    public final int getIconResource(String fileType, int iconId, boolean isNew1) {
        // Empty and null extensions return the fallback before any lookup.
        if (fileType == null || fileType.equals("")) {
            return iconId;
        }
        // Lowercasing matches the keys, so "PDF" and "pdf" both find the pdf icon.
        fileType = fileType.toLowerCase();

        int result = iconId;

        // isNew1 true selects the alternate set; false selects the default set.
        if (isNew1) {
            if (alternateIcons.containsKey(fileType)) {
                Integer temp = alternateIcons.get(fileType);
                // Unboxed comparison against the alternate set's placeholder drawable: a mapping
                // to it is treated as no icon, so the fallback stays.
                if (temp != null && temp != R.drawable.filetype_00) {
                    result = temp;
                }
            }
        } else {
            if (defaultIcons.containsKey(fileType)) {
                Integer temp = defaultIcons.get(fileType);
                // The default set has its own placeholder, filetype_u, which is different from the
                // one checked for the alternate set. For example, ("Mp3", f, false) gives
                // filetype_mp3, ("wav", f, false) gives f because the entry is null, and ("exe",
                // f, false) gives f because there is no key.
                if (temp != null && temp != R.drawable.filetype_u) {
                    result = temp;
                }
            }
        }

        // Always non-null, since every path either keeps the int fallback or assigns an unboxed
        // non-null id.
        return result;

    }
}
