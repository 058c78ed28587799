/*
 * Names the content provider's authority, table names, column keys, MIME types, sort orders and
 * URIs that client code uses to reach three tables: recents, sipproviders and contacts. Each
 * nested class repeats one layout: a table name, a base URI built from the shared authority,
 * directory and item MIME types, a default sort order, column names and an id-URI base with its
 * index. Everything is static and final, so clients only read the constants and nothing is ever
 * instantiated.
 */
package com.lanvalio.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines Contract between the Ixound ContentProvider and its clients.
 */
public class IxoundContract {
    public static final String AUTHORITY = "com.lanvalio.provider.Ixound";

    /**
     * The private constructor stops instantiation; the class only groups constants.
     */
    private IxoundContract() { /* dummy */ }

    /**
     * Implementing BaseColumns adds the standard _ID and _COUNT column names next to the columns
     * declared here.
     */
    public static final class Recents implements BaseColumns {
        private Recents() { /*dummy*/ }

        public static final String TABLE_NAME = "recents";

        private static final String SCHEME = "content://";
        private static final String PATH_RECENTS = "/" + TABLE_NAME;
        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_RECENTS);

        /**
         * By Android convention, the vnd.android.cursor.dir type describes a result of many rows
         * and the vnd.android.cursor.item type describes a single row.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.lanvalio.recent";
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.lanvalio.recent";

        /**
         * Default Sort Order
         */
        public static final String DEFAULT_SORT_ORDER = Recents.COLUMN_NAME_TIMESTAMP +" DESC";

        /**
         * DEFAULT_SORT_ORDER above reads this field before its declaration without getting null,
         * because a static final String with a literal value is a compile-time constant and is
         * inlined; the sort gives "timestamp DESC", newest first.
         */
        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
        public static final String COLUMN_NAME_IDID = "idid";
        public static final String COLUMN_NAME_USERNAME = "username";
        public static final String COLUMN_NAME_VOIP = "voip";
        public static final String COLUMN_NAME_DISPLAYNAME = "displayname";
        public static final String COLUMN_NAME_REMATCHNAME = "rematchname";
        public static final String COLUMN_NAME_NUMBER = "number";
        public static final String COLUMN_NAME_REMATCH = "rematch";
        public static final String COLUMN_NAME_DIRECTION = "direction";

        /**
         * Numeric codes for the direction column; an outgoing, incoming or missed row is told
         * apart by comparing against 0, 1 or 2.
         */
        public static final int DIRECTION_OUTGOING = 0;
        public static final int DIRECTION_INCOMING = 1;
        public static final int DIRECTION_MISSED = 2;

        /* ----------------------------------------------------------- */
        /*                         URI matchers                        */
        /* ----------------------------------------------------------- */

        /**
         * {@code content://com.lanvalio.provider.Ixound/recents/}
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + Recents.PATH_RECENT_ID);

        /**
         * {@code content://com.lanvalio.provider.Ixound/recents//#}
         */
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + Recents.PATH_RECENT_ID + "/#");

        /**
         * Position of the id (index) in the URI.
         */
        public static final int RECENT_ID_PATH_POSITION = 1;
        private static final String PATH_RECENT_ID = "/" + TABLE_NAME + "/";

    }

    /**
     * Same layout as Recents, for the sipproviders table; its default order sorts by country and
     * then by name within each country, both ascending.
     */
    public static final class SipProviders implements BaseColumns {
        private SipProviders() { /*dummy*/ }

        public static final String TABLE_NAME = "sipproviders";

        private static final String SCHEME = "content://";
        private static final String PATH_SIPPROVIDERS = "/" + TABLE_NAME;
        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_SIPPROVIDERS);

        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.lanvalio.sipprovider";
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.lanvalio.sipprovider";

        /**
         * Default Sort Order
         */
        public static final String DEFAULT_SORT_ORDER = SipProviders.COLUMN_NAME_COUNTRY + " ASC, " + SipProviders.COLUMN_NAME_NAME + " ASC";


        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_DOMAIN = "domain";
        public static final String COLUMN_NAME_REGISTRAR = "registrar";
        public static final String COLUMN_NAME_PROXY = "proxy";
        public static final String COLUMN_NAME_PROXY2 = "proxy2";
        public static final String COLUMN_NAME_ACCOUNTNAME = "accountname";
        public static final String COLUMN_NAME_DISPLAYNAME = "displayname";
        public static final String COLUMN_NAME_PASSWORD = "password";
        public static final String COLUMN_NAME_COUNTRY = "country";
        public static final String COLUMN_NAME_PREFIX = "prefix";
        public static final String COLUMN_NAME_AUTH_USERNAME = "authusername";
        public static final String COLUMN_NAME_LOGIN = "login";
        public static final String COLUMN_NAME_DIALPLAN = "dialplan";
        public static final String COLUMN_NAME_VOICEMAIL = "voicemail";
        public static final String COLUMN_NAME_TCP_TRANSPORT = "tcptransport";
        public static final String COLUMN_NAME_MWI_ENABLED = "mwienabled";
        public static final String COLUMN_NAME_AUTO_UPDATE_NAT = "autoupdatenat";

        /* ----------------------------------------------------------- */
        /*                         URI matchers                        */
        /* ----------------------------------------------------------- */

        /**
         * {@code content://com.lanvalio.provider.Ixound/sipproviders/}
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + SipProviders.PATH_SIPPROVIDER_ID);

        /**
         * {@code content://com.lanvalio.provider.Ixound/sipproviders//#}
         */
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + SipProviders.PATH_SIPPROVIDER_ID + "/#");

        /**
         * Position of the id (index) in the URI.
         */
        public static final int SIPPROVIDER_ID_PATH_POSITION = 1;
        /**
         * This must stay a compile-time constant for the same reason as in Recents, since both id
         * URIs above read it before this declaration. Index 1 of the path segments of
         * .../sipproviders/7 is 7.
         */
        private static final String PATH_SIPPROVIDER_ID = "/" + TABLE_NAME + "/";
    }

    /**
     * Same layout for the contacts table, sorted by display name in ascending order.
     */
    public static final class Contacts implements BaseColumns {
        private Contacts() { /*dummy*/ }

        public static final String TABLE_NAME = "contacts";

        private static final String SCHEME = "content://";
        private static final String PATH_CONTACTS = "/" + TABLE_NAME;
        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_CONTACTS);

        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.lanvalio.contact";
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.lanvalio.contact";

        /**
         * Default Sort Order
         */
        public static final String DEFAULT_SORT_ORDER = Contacts.COLUMN_NAME_DISPLAYNAME + " ASC";

        public static final String COLUMN_NAME_OID = "oid";
        public static final String COLUMN_NAME_USERNAME = "username";
        public static final String COLUMN_NAME_DISPLAYNAME = "displayname";
        public static final String COLUMN_NAME_AVATAR = "avatar";
        public static final String COLUMN_NAME_AVAILABILITY = "availability";


        /**
         * Nine distinct codes numbered 0 through 8 in declaration order. Any value compared
         * against them depends on these exact numbers, so renumbering one changes which state that
         * value maps to.
         */
        public static final int SkypeContactStateNone = 0;
        public static final int SkypeContactStateOffline = 1;
        public static final int SkypeContactStateSkypeOut = 2;
        public static final int SkypeContactStateOfflineButVmAble = 3;
        public static final int SkypeContactStateInvisible = 4;
        public static final int SkypeContactStateBlocked = 5;
        public static final int SkypeContactStateDoNotDisturb = 6;
        public static final int SkypeContactStateAway = 7;
        public static final int SkypeContactStateOnline = 8;

        /* ----------------------------------------------------------- */
        /*                         URI matchers                        */
        /* ----------------------------------------------------------- */

        /**
         * {@code content://com.lanvalio.provider.Ixound/contacts/}
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + Contacts.PATH_CONTACT_ID);

        /**
         * {@code content://com.lanvalio.provider.Ixound/contacts//#}
         */
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + Contacts.PATH_CONTACT_ID + "/#");

        /**
         * Position of the id (index) in the URI.
         */
        public static final int CONTACT_ID_PATH_POSITION = 1;
        /**
         * This must remain a compile-time constant because the id URIs above read it first. For
         * .../contacts/3, CONTACT_ID_PATH_POSITION 1 selects segment 3.
         */
        private static final String PATH_CONTACT_ID = "/" + TABLE_NAME + "/";
    }
}
