/*
 * Decides whether a file should be skipped for a content type by testing its lowercased path
 * against per-type include and exclude rules, then a file-size check. loadRules first gathers
 * trusted root directories from fixed storage prefixes, sdcard paths and the reported storage
 * roots, then parses comma-separated definitions from ApiConfigManager into rule objects for each
 * content type. isExcluded calls loadRules lazily on first use. Both public methods are
 * synchronized on the instance and share the rulesByContentType map and rulesLoaded flag, so lists
 * are never read mid-rebuild. A root-style definition expands into one rule per trusted root.
 */
package com.bridato.syncdrive.android.model.configuration;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler.DetectionReason;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.workers.FileDownloadController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ExcludePathsHelper {

    /**
     * Each value gets its own rule lists, filled from its matching include and exclude
     * definitions.
     */
    public enum ContentType {
        PICTURES, VIDEOS, MUSIC, DOCUMENTS
    }

    // Supported rule definitions (comma separated):
    // - "//xyz/." (files directly inside any trusted-root instance of "/xyz")
    // - "//xyz" (anything below any trusted-root instance of "/xyz")
    // - "*.abc" (an extension, suffix wildcard)
    // - "abc" (just a token, contains wildcard)

    private static final String TAG = "ExcludePathsHelper";

    /**
     * Has the final size-based say in isExcluded for files that passed the rules and exist on
     * disk.
     */
    private final FileDownloadController fileDownloadController;
    /**
     * Source of the comma-separated include and exclude definitions for each content type.
     */
    private final ApiConfigManager apiConfigManager;
    /**
     * Reports the external and phone storage paths that become trusted roots.
     */
    private final Storage storage;
    private final Log log;

    @Inject
    public ExcludePathsHelper(Log log, Storage storage, ApiConfigManager apiConfigManager,
            FileDownloadController fileDownloadController) {

        this.log = log;
        this.storage = storage;
        this.apiConfigManager = apiConfigManager;
        this.fileDownloadController = fileDownloadController;

        // The map is filled with an empty entry per ContentType before any loading, so isExcluded
        // finds an entry for every value even when the definition strings are empty.
        rulesByContentType = new HashMap<ContentType, ExcludePathsHelper$RuleListRefs>();
        initRuleLists();
    }

    // Directories whose subdirectories are treated as trusted roots
    private final String STORAGE_PREFIXES[] = {
            "/storage/", "/storage/emulated/", "/mnt/"
    };

    /**
     * Entries are created once; loadRules clears and refills their lists rather than replacing
     * them.
     */
    private final HashMap<ContentType, ExcludePathsHelper$RuleListRefs> rulesByContentType;
    /**
     * Until this is set, each isExcluded call runs loadRules; if loadRules throws midway, it stays
     * false and the next call tries again.
     */
    private boolean rulesLoaded = false;

    private void initRuleLists() {
        for (ContentType contentType : ContentType.values()) {
            rulesByContentType.put(contentType, new ExcludePathsHelper$RuleListRefs());
        }
    }

    /**
     * Can be called again to rebuild, since parseRuleDefs clears each list before refilling it.
     * Trusted roots are collected first because root rules are built by prefixing each root to the
     * definition.
     */
    public final synchronized void loadRules() {
        // Get the external and (if available) phone storage root paths
        String[] storageRoots = null;
        // With phone storage supported, both the external and phone paths become roots; otherwise
        // only the external one does. Either may be null, which addRootPathWithSlash ignores.
        if (storage.isStorageAvailable(TAG, DetectionReason.READ_ONLY_ACCESS)) {
            storageRoots = new String[2];
            storageRoots[0] = storage.getExternalStoragePath(TAG, DetectionReason.READ_ONLY_ACCESS);
            log.debug(TAG, "getStorageRoots: - %s", storageRoots[0]);
            storageRoots[1] = storage.getPhoneStoragePath(TAG, DetectionReason.READ_ONLY_ACCESS);
            log.debug(TAG, "getStorageRoots: - %s", storageRoots[1]);
        } else {
            storageRoots = new String[1];
            storageRoots[0] = storage.getExternalStoragePath(TAG, DetectionReason.READ_ONLY_ACCESS);
            log.debug(TAG, "getStorageRoots: - %s", storageRoots[0]);
        }

        ArrayList<String> rootPaths = new ArrayList<String>();

        // Add every subdirectory of the storage prefixes as a trusted root
        for (String storagePrefix : STORAGE_PREFIXES) {
            File storagePrefixDir = new File(storagePrefix);
            // Each existing prefix contributes its direct subdirectories, so a directory
            // /storage/x becomes the root /storage/x/. listFiles returns null on an I/O error,
            // hence the null check.
            if (storagePrefixDir.exists() && storagePrefixDir.isDirectory()) {
                File[] storageRootFiles = storagePrefixDir.listFiles();
                if (storageRootFiles != null) {
                    for (File storageRootFile : storageRootFiles) {
                        if (storageRootFile.isDirectory()) {
                            addRootPathWithSlash(rootPaths, storageRootFile.getAbsolutePath());
                        }
                    }
                }
            }
        }

        // Also add the common sdcard paths, which may be symlinks
        addRootPathWithSlash(rootPaths, "/sdcard/");
        addRootPathWithSlash(rootPaths, "/mnt/sdcard/");

        // Add each storage root together with its '/mnt' alternative,
        // since one may be a symlink to the other.
        if (storageRoots != null) {
            // Example: the root /mnt/ext adds /mnt/ext/ and /ext/, while /storage/x adds
            // /storage/x/ and /mnt/storage/x/.
            for (String storageRoot : storageRoots) {
                addRootPathWithSlash(rootPaths, storageRoot);

                // A null or empty root was already skipped by addRootPathWithSlash and gets no
                // alternative.
                if (!TextUtils.isEmpty(storageRoot)) {
                    if (storageRoot.startsWith("/mnt/")) {
                        // Add the '/mnt' excluded alternative
                        addRootPathWithSlash(rootPaths, storageRoot.substring(4));

                    } else if (storageRoot.startsWith("/")) {
                        // Add the '/mnt' prepended alternative
                        addRootPathWithSlash(rootPaths, "/mnt" + storageRoot);

                    } else {
                        // Warn about a possible storage root config bug
                        log.debug(TAG, "Storage root does not start with a slash!?!: %s",
                                storageRoot);
                    }
                }
            }
        }

        String[] trustedRoots = null;
        // An empty list leaves trustedRoots null, and parseRuleDefs then drops every "//"
        // definition for all types.
        if (rootPaths.size() > 0) {
            trustedRoots = rootPaths.toArray(new String[rootPaths.size()]);
        }

        // Pictures
        addRulesForContentType(ContentType.PICTURES, trustedRoots,
                apiConfigManager.getPictureIncludeRuleDefs(),
                apiConfigManager.getPictureExcludeRuleDefs());

        // Videos
        addRulesForContentType(ContentType.VIDEOS, trustedRoots,
                apiConfigManager.getVideoIncludeRuleDefs(),
                apiConfigManager.getVideoExcludeRuleDefs());

        // Music
        addRulesForContentType(ContentType.MUSIC, trustedRoots,
                apiConfigManager.getMusicIncludeRuleDefs(),
                apiConfigManager.getMusicExcludeRuleDefs());

        // Documents
        addRulesForContentType(ContentType.DOCUMENTS, trustedRoots,
                apiConfigManager.getDocumentIncludeRuleDefs(),
                apiConfigManager.getDocumentExcludeRuleDefs());

        // Set only after every content type has been filled.
        rulesLoaded = true;
    }

    /**
     * Replaces both lists for one type and refreshes the hasIncludeRules and hasExcludeRules flags
     * that isExcluded branches on.
     */
    private void addRulesForContentType(ContentType contentType, String[] trustedRoots,
            String includeRuleDefs, String excludeRuleDefs) {
        log.debug(
                TAG,
                "addRulesForContentType: contentType=%s, includeRuleDefs=%s, excludeRuleDefs=%s",
                contentType, includeRuleDefs, excludeRuleDefs);
        ExcludePathsHelper$RuleListRefs ruleListRefs = rulesByContentType.get(contentType);
        parseRuleDefs(ruleListRefs.includeRules, true, trustedRoots, includeRuleDefs);
        parseRuleDefs(ruleListRefs.excludeRules, false, trustedRoots, excludeRuleDefs);
        ruleListRefs.hasIncludeRules = ruleListRefs.includeRules.size() > 0;
        ruleListRefs.hasExcludeRules = ruleListRefs.excludeRules.size() > 0;
    }

    /**
     * Returns true when the file should be skipped. Include rules, when present, act as a
     * whitelist; otherwise exclude rules are tried in definition order and the first match
     * excludes. A file that passes both may still be excluded when checkLocalFileSize returns
     * false.
     */
    public final synchronized boolean isExcluded(String absoluteFilename, ContentType contentType) {

        // check to see whether rules needs to be loaded.
        if (!rulesLoaded) {
            loadRules();
        }

        // The map holds an entry for every ContentType; a null contentType gets null here, and the
        // next line throws.
        ExcludePathsHelper$RuleListRefs ruleListRefs = rulesByContentType.get(contentType);

        // Starts as excluded whenever include rules exist, so the file must match one of them to
        // be kept.
        boolean excluded = ruleListRefs.hasIncludeRules;
        // Lowercased to match the lowercased rule patterns, which makes every rule
        // case-insensitive; a null name throws here.
        String fileMask = absoluteFilename.toLowerCase();

        // If there are no include rules we just fall through to
        // exclude-rules
        if (excluded) {
            Iterator<ExcludePathsHelper$Rule> iter = ruleListRefs.includeRules.iterator();

            // Exclude the file unless it matches an include Rule
            // (an include rule reports true when the file does NOT match it)
            while (iter.hasNext()) {
                ExcludePathsHelper$Rule rule = iter.next();
                // Example: with include *.jpg, /A/b.JPG lowers to /a/b.jpg, IncludeExtensionRule
                // returns false, excluded becomes false and the loop stops at this first hit.
                if (!rule.matches(fileMask)) {
                    excluded = false;
                    break;
                }
            }
        }

        // Exclude rules run only for files that survived the include step.
        if (excluded) {
            // Not matched by any include rule
            log.debug(TAG, "IGNORE [BY INCLUDE] %s; contentType=%s", absoluteFilename, contentType);

        } else if (ruleListRefs.hasExcludeRules) {
            for (ExcludePathsHelper$Rule rule : ruleListRefs.excludeRules) {
                // The first matching rule excludes; root definitions contribute one rule per
                // trusted root, in root order.
                if (rule.matches(fileMask)) {
                    log.debug(TAG, "IGNORE [BY EXCLUDE] %s; contentType=%s; %s", absoluteFilename,
                            contentType, rule);
                    excluded = true;
                    break;
                }
            }
        }

        // Let the download controller decide on the file size
        if (!excluded) { // file is not excluded
            // Only kept files that exist on disk get the size check; missing files keep the
            // verdict from the rules.
            File localFile = new File(absoluteFilename); // check file size
            if (localFile.exists()) {
                // Null means the controller gives no size opinion; false excludes and true keeps
                // the file.
                Boolean exclude = fileDownloadController.checkLocalFileSize(localFile.length());
                if (exclude != null) {
                    excluded = !exclude.booleanValue();
                }
            }
        }
        return excluded;
    }

    /**
     * Clears rulesList and refills it from a comma-separated string; empty entries such as the
     * middle of "a,,b" are skipped. A leading "//" gives root rules, "*." gives an extension rule,
     * and anything else gives a substring rule.
     */
    private void parseRuleDefs(ArrayList<ExcludePathsHelper$Rule> rulesList, boolean includeRules,
            String[] trustedRoots, String ruleDefs) {
        rulesList.clear();

        if (!TextUtils.isEmpty(ruleDefs)) {
            // Entries are not trimmed, so "a, b" yields the pattern " b" with its leading space.
            String ruleDefsList[] = ruleDefs.split(",");

            if (ruleDefsList.length > 0) {
                for (String ruleDef : ruleDefsList) {
                    if (!TextUtils.isEmpty(ruleDef)) {
                        ExcludePathsHelper$Rule rule;
                        if (ruleDef.startsWith("//")) {
                            // Rooted path rule
                            if (null != trustedRoots && trustedRoots.length > 0) {
                                // Create one rule per trusted root
                                boolean restrictedRoot = ruleDef.endsWith("/.");
                                boolean skipRule = false;

                                try {
                                    if (restrictedRoot) {
                                        // Example: "//DCIM/." becomes "DCIM/" and "//DCIM" becomes
                                        // "DCIM"; with root /sdcard/, the patterns become
                                        // /sdcard/dcim/ and /sdcard/dcim once lowercased.
                                        ruleDef = ruleDef.substring(2, ruleDef.length() - 1);

                                    } else {
                                        ruleDef = ruleDef.substring(2);
                                    }

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    skipRule = true;
                                }

                                if (!skipRule) {
                                    // The contains check uses Rule.equals to drop a rule equal to
                                    // one already listed, such as a definition repeated in the
                                    // string.
                                    for (String trustedRoot : trustedRoots) {
                                        if (includeRules) {
                                            if (restrictedRoot) {
                                                rule = new ExcludePathsHelper$IncludeRestrictedRootRule(trustedRoot
                                                        + ruleDef);

                                            } else {
                                                rule = new ExcludePathsHelper$IncludeRootRule(trustedRoot + ruleDef);
                                            }

                                        } else {
                                            if (restrictedRoot) {
                                                rule = new ExcludePathsHelper$ExcludeRestrictedRootRule(trustedRoot
                                                        + ruleDef);

                                            } else {
                                                rule = new ExcludePathsHelper$ExcludeRootRule(trustedRoot + ruleDef);
                                            }
                                        }

                                        if (!rulesList.contains(rule)) {
                                            rulesList.add(rule);
                                            log.debug(TAG, " - add rule: %s", rule);
                                        }
                                    }

                                } else {
                                    log.debug(TAG, " - could not add rule for: %s", ruleDef);
                                }
                            }

                        } else if (ruleDef.startsWith("*.")) {
                            // One extension rule which will apply to all
                            // files
                            if (includeRules) {
                                // substring(1) keeps the dot, so "*.JPG" becomes the suffix .jpg
                                // once lowercased; extension and substring rules are added without
                                // a duplicate check.
                                rule = new ExcludePathsHelper$IncludeExtensionRule(ruleDef.substring(1));

                            } else {
                                rule = new ExcludePathsHelper$ExcludeExtensionRule(ruleDef.substring(1));
                            }
                            rulesList.add(rule);
                            log.debug(TAG, " - add rule: %s", rule);

                        } else {
                            // Unclassified 'other' rule
                            if (includeRules) {
                                // Example: "thumb" matches any path containing thumb, in any
                                // directory.
                                rule = new ExcludePathsHelper$IncludeContainsRule(ruleDef);

                            } else {
                                rule = new ExcludePathsHelper$ExcludeContainsRule(ruleDef);
                            }
                            rulesList.add(rule);
                            log.debug(TAG, " - add rule: %s", rule);
                        }
                    }
                }
            }
        }
    }

    /**
     * Ensures each root ends with '/', so appending a definition like "dcim" gives "/sdcard/dcim",
     * and skips null, empty or already listed paths; /mnt/sdcard becomes /mnt/sdcard/.
     */
    private void addRootPathWithSlash(ArrayList<String> trustedRootsList, String path) {
        if (!TextUtils.isEmpty(path)) {
            if (!path.endsWith("/")) {
                path += "/";
            }
            if (!trustedRootsList.contains(path)) {
                log.debug(TAG, " - addDeviceSpecificRootPathWithSlash: %s", path);
                trustedRootsList.add(path);
            }
        }
    }
}
