/*
 * Holds shared constants that other classes read by name: string names, numeric codes for message
 * and content kinds, request, result and permission codes, and base addresses for stored media.
 * Nearly every member is static final, so each primitive and String value is a compile-time
 * constant copied into the classes that use it, and changing one means recompiling them.
 * REQUEST_CODE and PREFERENCE_LAST_CHATS_KEY are not final, so any code can reassign them and
 * later readers see the new value. Several numbers repeat across groups, so what a number means
 * depends on where it is read.
 */
package skaf.warrior;

/**
 * Constants used in different files to be globals.
 */
public class QuickstartPreferences {
    /**
     * ChannelID and the three labels below are independent strings, so editing a label leaves the
     * id unchanged.
     */
    public static final String ChannelID = "my_channel_01";
    public static final String channelLow = "low priority";
    public static final String channelHigh = "high priority";
    public static final String channelHighVibration = "high priority with vibration";


    //types of messages
    public final static int TYPE_LOADING = 0;
    /**
     * The message kinds run from 0 to 4 without gaps, starting at TYPE_LOADING, so a kind added
     * after TYPE_NEW_COMMENT would take 5.
     */
    public final static int TYPE_NEW_MSG = 1;
    public final static int TYPE_NEW_INVITATION = 2;
    public final static int TYPE_ACCEPTED_INVITATION = 3;
    public final static int TYPE_NEW_COMMENT = 4;

    /**
     * Content kinds run from 1 to 5 and overlap the message kinds above: TYPE_TEXT and
     * TYPE_NEW_MSG are both 1, and TYPE_IMAGE and TYPE_NEW_COMMENT are both 4. A switch over one
     * group must therefore not be given values from the other.
     */
    public final static int TYPE_TEXT = 1;
    public final static int TYPE_VIDEO = 2;
    public final static int TYPE_AUDIO = 3;
    public final static int TYPE_IMAGE = 4;
    public final static int TYPE_STICKER = 5;

    /**
     * RESULT_SETTING shares the value 1 with REQUEST_CODE, POS_CLEAR_MENU, DANGEROUS_PERMISSIONS,
     * TYPE_NEW_MSG and TYPE_TEXT. These can only be told apart by the context in which the number
     * arrives.
     */
    public static final int RESULT_SETTING = 1;
    public static final int RESULT_FILTERS = 2;
    /**
     * Because this field is not final, it is read at run time rather than inlined. Any assignment
     * changes it for every class that reads it afterwards.
     */
    public static int REQUEST_CODE = 1;
    public static final int POS_CLEAR_MENU = 1;

    /**
     * Strings are matched by their exact value, including letter case, not by their Java names, so
     * "isTrustworthy" and "istrustworthy" would be two different keys.
     */
    public static final String IS_TRUSTWORTHY = "isTrustworthy";
    public static final String TRUSTWORTHY_WAS_SHOWN = "TrustWorthyWaaasShown";
    public static final String NOT_TRUSTWORTHY_WAS_SHOWN = "notTrustWorthyWaaasShown";
    /**
     * GET_LIST_COMMENTS holds "getListComments" and GET_COMMENTS holds "get_comments". They differ
     * in both wording and casing style, so they are separate names rather than aliases.
     */
    public static final String GET_LIST_COMMENTS = "getListComments";
    public static final String UPDATE_VOTE = "update_vote";
    public static final String GET_COMMENTS = "get_comments";

    public static final String UPDATE_PROFILE_IMG = "update_profile_image";
    public static final String UPDATE_PROFILE_IMG_THUMB = "update_profile_image_thumb";
    public static final String UPDATE_PROFILE_VID = "update_profile_video";
    public static final String REMOVE_COMMENT = "remove_comment";
    public static final String REMOVE_VOTE = "remove_vote";
    public static final String SAVE_COMMENT = "save_comment";



    /**
     * REGISTER_DEL holds "registerAndDelete", so the Java name is only a shortened form of the
     * string; matching is always on the string.
     */
    public static final String REGISTER = "register";
    public static final String REGISTER_DEL = "registerAndDelete";
    public static final String GET_NEW_MSG = "getNewMsg";
    public static final String GET_REPLY_MSG = "getReplyMsg";


    //permissions
    public static final int PERMISSION_AUDIO_RECORDER = 2;
    /**
     * PERMISSION_AUDIO_RECORDER (2) and DANGEROUS_PERMISSIONS (1) differ, so a single comparison
     * on the number separates them.
     */
    public static final int DANGEROUS_PERMISSIONS = 1;

    public static final String COUNT_NOT_READ_CHATS = "countNotReadMsgs";
    public static final String UPDATE_LIST_CONTACTS = "updateListContacts";
    public static final String GET_LIST_CONTACTS = "getListContacts";
    public static final String SEND_MSG = "send_msg";
    public static final String GET_MSGS_CHAT = "get_messages_chat";
    public static final String FILTER_INVITATIONS = "filterInvitations";
    public static final String GET_LIST_INVITATIONS = "getListInvitations";
    public static final String GET_LIST_MSGS = "getListMsgs";
    public static final String GET_LIST_PEOPLE = "getListPeople";
    public static final String UPDATE_LAST_MSG = "updateLastMsg";
    public static final String SEND_INVITATION = "sendInvitation";
    public static final String SAVE_PROFILE = "saveProfile";
    public static final String UNREAD_MSGS = "unreadMsg";
    public static final String SEND_IS_WRITING = "send_is_writing";
    public static final String GET_IS_WRITING = "getIsWriting";
    public static final String SEND_IS_RECORDING = "send_is_recording";
    public static final String GET_IS_RECORDING = "getIsRecording";
    public static final String UPDATE_LAST_SEEN = "updateLastSeen";
    public static final String SEND_STICKER = "sendSticker";
    public static final String GET_MEMBERS = "getMembers";
    public static final String CURRENT_LIST_CHAT = "current_list";
    public static final String UPDATE_READ_MSGS = "update_read_messages";

    public static final String UPDATE_INVITATIONS = "update_list_invitations";
    public static final String UPDATE_CHAT_LIST = "updateChatsList";
    public static final String DELETE_ACCOUNT = "delete_account";
    public static final String CHANGE_LIST = "change_list";
    public static final String PROFILE_RESULT = "profileResult";
    /**
     * GET_IN_ACCOUNT holds "get_info_account", while GET_INFO_ACCOUNT further down holds
     * "getInfoAccount". Because the strings differ, swapping one constant for the other changes
     * what is compared.
     */
    public static final String GET_IN_ACCOUNT = "get_info_account";
    public static final String CLEAR_CHAT = "clear_chat";
    public static final String BLOCK_DEL_CONTACT = "block_delete_contact";
    public static final String DEL_CONTACT = "delete_contact";
    public static final String BAN_ACCOUNT = "ban_account";
    public static final String CLOSE_ACTIVITY = "closeActivity";
    public static final String GET_MEDIA_ITEM = "getMediaItem";
    public static final String DECLINE_INVITATIONS = "decline_invitations";
    public static final String DISABLE_INVITATIONS = "disableInvitations";
    public static final String DELETE_ALL_PEOPLE = "delete_all_people";
    public static final String FILTER_USERS = "filterUsers";
    public static final String BLOCK_LIST_PEOPLE = "block_list_people";

    public static final String WAS_UPDATE_BIRTHDAY = "wasUpdateBirthday";
    public static final String PREF_MIN_AGE_FILTER = "prefMinAgeFilter";
    public static final String PREF_MAX_AGE_FILTER = "prefMaxAgeFilter";
    /**
     * FILES_URL and MEDIA_URL are relative segments that end in a slash, so a file name can be
     * appended directly; for example, MEDIA_URL plus "a.jpg" gives "media/a.jpg".
     */
    public static final String FILES_URL = "files/";
    public static final String MEDIA_URL = "media/";
    /**
     * This field is not final, so it is not a compile-time constant and each read sees whatever
     * value was last assigned.
     */
    public static String PREFERENCE_LAST_CHATS_KEY = "skaf.warrior.PREFERENCE_LAST_CHATS_KEY";

    public static final String BANNED_USER = "banned";
    public static final String GET_BLOCKED_PEOPLE = "getBlockedPeople";
    public static final String UNBLOCK_PERSON = "unblockPerson";
    public static final String COLOR_CHAT = "colorChat";
    public static final String THEME_CHAT = "themeChat";
    public static final String KEY_CHAT_REPLY = "key_chat_reply";
    public static final String REFRESH_TOKEN = "refreshToken";
    public static final String FILTER_CONTACTS = "filterContacts";
    public static final String FILTER_BLOCKED_USERS = "filterBlockedUsers";
    public static final String FILTER_PEOPLE_FROM = "filterPeopleFrom";
    public static final String GET_CONTACTS = "getContacts";
    public static final String GET_INVITATIONS = "getInvitations";
    public static final String GET_INFO_PROFILE = "get_info_profile";
    public static final String SAVE_PREF = "savePref";
    public static final String CHECK_LOGIN = "check_login";
    public static final String PICTURE_USER = "pictureUser";
    public static final String VIDEO_USER = "videoUser";
    public static final String TIMES_OPENED_APP = "timesOpenedApp";
    public static final String NAME_USER = "nameUser";
    public static final String BIRTHDAY_USER = "birthdayUser";
    public static final String GENDER_USER = "genderUser";
    public static final String COUNTRY_USER = "countryUser";
    public static final String LOCAL_TIME_ZONE = "localTimeZone";
    public static final String CITY_USER = "cityUser";
    public static final String LIKES_USER = "likesUser";
    public static final String DISLIKES_USER = "dislikesUser";
    public static final String T_COMMENTS_USER = "tCommentsUser";
    public static final String LAST_UPDATE = "lastUpdate";
    public static final String FIRST_CONFIG_FILTERS = "first_config_filters";

    public static final String USER_DOESNT_EXIST = "user_doesnt_exist";
    public static final String USERNAME_REPEATED = "username_repeated";
    public static final String USERNAME_USER = "usernameUser";
    public static final String DEVICE_REPEATED = "device_repeated";
    public static final String STATUS_USER = "statusUser";
    public static final String NOT_REGISTERED = "not_registered";
    public static final String PATH_WALLPAPER = "pathWallpaper";

    public static final String IS_LOGGED = "isLogged";
    public static final String FCM_TOKEN = "fcmToken";

    public static final String SENDER_ID = "YOUR_SENDER_ID";
    public static final String AWS_STORAGE_BUCKET_NAME = "media-bucket";
    public static final String PREFERENCE_PRESIGNED_URLS = "prefPresignedUrls";
    public static final String ONLY_BLOCKED_PEOPLE = "only_blocked_people";
    public static final String NEW_INV_ADDED = "newInvAdded";
    public static final String NOT_LONGER_FRIENDS = "not_longer_friends";

    /**
     * The value starts with a dot and has no prefix of its own, so it only forms a complete dotted
     * name once another string is placed before it.
     */
    public static final String BROADCAST_CONNECTED =
            ".xmpp.connected";

    public static final String PEOPLE_LIST = "people_list";
    public static final String ORDER_PEOPLE = "order_people";
    public static final String ORDER_CHATS = "order_chats";
    public static final String ORDER_INVITATIONS = "order_invitations";
    /**
     * The wording of these values differs from the field names; for example, PREF_NOT_INVITATIONS
     * holds "pref_dont_notify_invit". Reference the constant rather than retyping the string.
     */
    public static final String PREF_NOT_FRIENDS = "pref_not_friends";
    public static final String PREF_NOT_CONTACTS = "pref_not_contacts";
    public static final String PREF_NOT_INVITATIONS = "pref_dont_notify_invit";
    public static final String PREF_NOT_COMMENTS = "pref_dont_notify_comments";
    public static final String PREF_NOT_ACCEPTED_INV= "pref_dont_notify_accepted_inv";
    public static final String PREF_MUTE_NOT_INVITATIONS = "pref_mute_not_invit";
    public static final String PREF_MUTE_NOT_COMMENTS = "pref_mute_not_comments";
    public static final String PREF_MUTE_ACCEPTED_INV = "pref_mute_accepted_inv";

    /**
     * STATIC_URL equals S3_URL followed by "/" and then MEDIA_URL, and AWS_STORAGE_BUCKET_NAME
     * matches the first host label in both. These values must be changed together to stay
     * consistent.
     */
    public static final String STATIC_URL = "https://media-bucket.files.example/media/";
    public static final String S3_URL = "https://media-bucket.files.example";
    public static final String GET_INFO_ACCOUNT = "getInfoAccount";

    /**
     * These are plain int constants with no derivation in this class. Because they are final they
     * are inlined, so callers compiled against 3 and 0 keep those values until they are rebuilt.
     */
    public final static int DIFFVALUENICEPEOPLE = 3;
    public final static int DIFF_BAD_REPUTATION = 0;

    public static final String EMAIL_USER = "emailUser";
}
