/*
 * Defines a nested enum of eleven dialog kinds whose only behavior is a fixed string for each
 * constant; the outer class has no fields or methods of its own and only encloses the enum.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

public class WifiDialogDetails {
    /**
     * Each constant has its own body that overrides toString to return a literal identical to the
     * constant's declared name, so toString and name() give the same text. Renaming a constant
     * without changing its literal would make the two differ.
     */
    public enum WifiDialogType {
        WIFI_DETECTED_DIALOG {
            @Override
            public final String toString() {
                return "WIFI_DETECTED_DIALOG";
            }
        },
        WIFI_NO_SPG {
            @Override
            public final String toString() {
                return "WIFI_NO_SPG";
            }
        },
        WIFI_NO_SPG_EXIT {
            @Override
            public final String toString() {
                return "WIFI_NO_SPG_EXIT";
            }
        },
        WIFI_RETRY {
            @Override
            public final String toString() {
                return "WIFI_RETRY";
            }
        },
        WIFI_ACCOUNT_LOCKED {
            @Override
            public final String toString() {
                return "WIFI_ACCOUNT_LOCKED";
            }
        },
        WIFI_LOGIN_FAILED {
            @Override
            public final String toString() {
                return "WIFI_LOGIN_FAILED";
            }
        },
        WIFI_SWITCHING_TO_WIFI {
            @Override
            public final String toString() {
                return "WIFI_SWITCHING_TO_WIFI";
            }
        },
        WIFI_SWITCHING_TO_MOBILE {
            @Override
            public final String toString() {
                return "WIFI_SWITCHING_TO_MOBILE";
            }
        },
        WIFI_SWITCHING_TO_MOBILE_QUESTION {
            @Override
            public final String toString() {
                return "WIFI_SWITCHING_TO_MOBILE_QUESTION";
            }
        },
        WIFI_DIALOG_EMPTY {
            @Override
            public final String toString() {
                return "WIFI_DIALOG_EMPTY";
            }
        },
        /**
         * This is the only constant without the WIFI_ prefix, and its string follows the same rule
         * as the rest.
         */
        ONETOUCH_PROV_DIALOG {
            @Override
            public final String toString() {
                return "ONETOUCH_PROV_DIALOG";
            }
        }
    }
}
