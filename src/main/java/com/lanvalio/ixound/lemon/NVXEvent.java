/*
 * Declares plain data holders and the type enum. None of them has methods or constructors, so each
 * object carries only what its creator fills in. The empty classes carry no data and are told
 * apart by their class alone.
 */
package com.lanvalio.ixound.lemon;

public class NVXEvent {


    /**
     * Both fields start as null and 0 until the creator sets them.
     */
    public static class ToastCmdAckEvent {
        public String cmd;
        public int textId;
    }


    /**
     * The enum has a lower-case name. DialogEvent and refreshCallEvent each also have a field
     * called type, which Java allows because field names and type names live in separate
     * namespaces.
     */
    public enum type {
        COMM_COUNTER,
        ON_CALL_ACTIVE,
        ON_CALL_ADDED,
        ON_CALL_ADDING,
        ON_CALL_ADD_INCOMING,
        ON_CALL_ADDED_INCOMING,
        ON_CALL_ENDING,
        ON_CALL_ENDED,
        ON_CALL_MERGED,
        ON_CALL_PRIVATE,
        ON_CALL_REPLACED,
        ON_CALL_STARTED,
        ON_CALL_SWAPPED,
        ON_RELEASE_SECOND_CALL,
        ON_RELEASE_INCOMING_CALL,
        ON_REROLL_INCOMING_CALL,
        RELEASE_ACTIVE_CALL,
        RESET_NUMBER,
        SELECT_KEYPAD_FRAGMENT,
        SELECT_CALL_FRAGMENT,
        FINISH_CALL,
        ON_CONNECT,
        DIALOG_SIP_SKYPEOUT_GSM,
        DIALOG_SIP_SKYPE,
        DIALOG_SIP_SKYPEOUT,
        DIALOG_GSM,
        DIALOG_NO_ACCOUNT,
        DIALOG_SIP_FALLBACK,
        DIALOG_LOGGED_OUT,
        DIALOG_GSM_ACTIVITY,
        DIALOG_GSM_FAILURE,
        DIALOG_BUG_REPORT_ACK,
        DIALOG_BUG_REPORT_NACK,
        DIALOG_PROVISIONING_ERROR_EXISTING_MAC,
        DIALOG_PROVISIONING_ERROR_EXISTING_ACCOUNT,
        DIALOG_PROVISIONING_ERROR_EXISTING_BOTH,
        DIALOG_PWD_CHANGE_OK,
        DIALOG_PWD_CHANGE_FAIL,
        DIALOG_SKYPE_SIGNIN_FAIL,
        DIALOG_TOO_MANY_SIMULTANEOUS_SESSIONS,
        DIALOG_SKYPE_SIGNIN_FAIL_SYSTEM_ERROR,
        DIALOG_SKYPE_SIGNOUT_FAIL_SYSTEM_ERROR,
        DIALOG_SKYPE_SIGNIN_FAIL_TIMEOUT,
        DIALOG_SKYPE_SIGNOUT_FAIL_TIMEOUT,
        DIALOG_EULA,
        DIALOG_NO_VOICEMAIL,
        DIALOG_TRANSFER,
        DIALOG_END_CFE,
        DIALOG_DUPLICATE_IP,
        TOAST_CMD_ACK,
        HOME_NOTIF,
        REMOVE_HOME_NOTIF,
        HOME_ACCOUNT,
        PROGRESS_VISIBLE,
        PROGRESS_GONE,
        SHOW_VOLUME,
        SHOW_SETUP_WIZARD,
        SHOW_PROVISIONING_WIZARD,
        DISMISS_INCALL,
        DISMISS_CONNECTION_VIEW,
    }

    public static class DialogEvent {
        /**
         * This holds one constant of the type enum; username and displayname stay null unless they
         * are set.
         */
        public type type;
        public String username;
        public String displayname;
    }


    public static class RefreshRecentsEvent {

    }

    public static class RefreshMenuEvent {


    }

    public static class onConnectEvent {

    }

    public static class SelectSkype {

    }

    public static class SelectKeypadFragmentEvent {

    }


    public static class SelectContacts {

    }

    public static class SelectCallFragmentEvent {

    }

    public static class finishCallEvent {

    }

    public static class refreshCallEvent {
        public type type;
    }

    /**
     * callId has package access, unlike the three public strings, so code outside
     * com.lanvalio.ixound.lemon cannot read or set it.
     */
    public static class CallStatusObject {

        public String voip;
        public String callerId;
        public String callerName;
        int callId;

    }

    public static class ResetNumberEvent {

    }

    public static class CallWithCurrentNumberEvent {

    }

    public static class TimeOutEvent {

    }

    public static class DismissInCallEvent {

    }

    public static class DismissConnectionEvent {

    }

    public static class PowerEvent {
        public boolean connected;
    }


    public static class RematchEvent {
        public String username;
        public String rematchname;
    }

    public static class HomeAccountEvent {

    }

    /**
     * Here type is a plain int, not the type enum, as it also is in HomeNotifEvent and
     * ShowVolumeEvent.
     */
    public static class RemoveHomeNotifEvent {
        public int type;
    }

    public static class HomeNotifEvent {
        public String text;
        public int type;
    }

    public static class ShowSetupWizardEvent {

    }

    public static class ShowProvisioningWizardEvent {

    }

    /**
     * gain, gainMin and gainMax are separate ints, and nothing here keeps gain inside the
     * min-to-max range.
     */
    public static class ShowVolumeEvent {
        public int type;
        public int gain;
        public int gainMin;
        public int gainMax;
    }

    /**
     * progress is a bare int with no range enforced here.
     */
    public static class ProgressVisibleEvent {
        public int progress;
    }

    public static class ProgressGoneEvent {

    }
}
