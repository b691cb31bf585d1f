/*
 * Checks Tools helpers under Robolectric against fixed expected values: JSON to map conversion,
 * the age range guessed from a birth date, UTF-8 base64, the order of contact rows by unread flag,
 * the relative-time and last-message texts, the chat bubble drawable for each colour setting and
 * the counting of message ids. Every test builds its input in place and compares with literal
 * results, so the rules the jobs rely on are written down as examples.
 */
package skaf.warrior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of Tools that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    /**
     * Robolectric's application context, used for string and drawable resources and for the
     * default shared preferences the helpers read and write.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The assertions expect this to render the person2__id values in row order, so one string such
     * as "[1, 2, 3, 4]" checks both membership and order.
     */
    private static String ids(JSONArray rows) {
        return Tools.jsonArrayToList(rows).toString();
    }

    /**
     * A contact row carrying just an id and the unread flag, the two keys the reordering
     * assertions depend on.
     */
    private static JSONObject row(int id, boolean unread) throws Exception {
        return new JSONObject().put("person2__id", id).put("is_new_message", unread);
    }

    @Test
    public void toMapGivesRpcConnectionTheSameJsonBack() throws Exception {
        // Mixes a nested array, an object inside an array and a JSON null, so the conversion must
        // recurse through every level.
        JSONObject answer = new JSONObject("{\"command\":\"getContacts\",\"totalPages\":2,\"none\":null,"
                + "\"data\":[{\"person2__id\":5,\"tags\":[\"a\",{\"b\":true}]}]}");
        Map<String, Object> map = Tools.toMap(answer);
        assertTrue(map.get("data") instanceof java.util.List);
        // Round trip: the map written back to JSON text and converted again must equal the first
        // map, so no value changes type or disappears on the way.
        assertEquals(map, Tools.toMap(new JSONObject(new JSONObject(map).toString())));
    }

    /**
     * Formats the birth date with unpadded month and day and a trailing slash, the form
     * rangeAgePred parses.
     */
    private static String ages(Calendar born) {
        return Arrays.toString(Tools.rangeAgePred(new SimpleDateFormat("yyyy/M/d/", Locale.US).format(born.getTime())));
    }

    @Test
    public void rangeAgePredIsFiveYearsAroundTheAgeWithin14And90() {
        // Trace: born exactly 30 years ago gives age 30 and [25, 35]; one day later the birthday
        // is still ahead, age 29 and [24, 34]; 14 years later age 15, whose lower bound 10 clamps
        // to 14; 73 years earlier age 88, whose upper bound 93 clamps to 90. An empty date gives
        // the whole range.
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -30);
        assertEquals("[25, 35]", ages(born));
        born.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals("[24, 34]", ages(born));
        born.add(Calendar.YEAR, 14);
        assertEquals("[14, 20]", ages(born));
        born.add(Calendar.YEAR, -73);
        assertEquals("[83, 90]", ages(born));
        assertEquals("[14, 90]", Arrays.toString(Tools.rangeAgePred("")));
    }

    @Test
    public void base64MatchesTheServersAndKeepsNonAscii() {
        // Accented Latin, CJK and an emoji outside the basic plane, padded with 80 x's so the
        // output is long enough that an encoder wrapping lines would differ from
        // java.util.Base64's unbroken text.
        String text = "Ñandú über 東京 😀 " + new String(new char[80]).replace('\0', 'x');
        String encoded = Tools.encodeBase64(text);
        assertEquals(Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)), encoded);
        assertEquals(text, Tools.decodeBase64(encoded));
    }

    @Test
    public void listHelpersKeepTheOrderOfTheContactsList() throws Exception {
        JSONArray rows = new JSONArray().put(row(1, true)).put(row(2, true)).put(row(3, false));
        // The second argument's rows come first: 1, 2, 3 and then the added 4.
        rows = Tools.concatenateJsonArray(new JSONArray().put(row(4, false)), rows);
        assertEquals("[1, 2, 3, 4]", ids(rows));
        JSONObject moved = rows.getJSONObject(3);
        // Row 4 is read, so it is inserted after the last unread row (2) but ahead of the already
        // read row 3.
        rows = Tools.addJSONArrayUnreadMsgs(Tools.removeJSONArray(rows, 3), moved);
        assertEquals("[1, 2, 4, 3]", ids(rows));
        moved = rows.getJSONObject(3);
        // addJSONArray puts the row at the front whatever its flag.
        assertEquals("[3, 1, 2, 4]", ids(Tools.addJSONArray(Tools.removeJSONArray(rows, 3), moved)));
        // On an empty list the row is the only entry; with only unread rows the read row goes to
        // the end.
        assertEquals("[7]", ids(Tools.addJSONArrayUnreadMsgs(new JSONArray(), row(7, false))));
        assertEquals("[1, 7]", ids(Tools.addJSONArrayUnreadMsgs(new JSONArray().put(row(1, true)), row(7, false))));
    }

    @Test
    public void rowTextsFromTheServersValues() {
        // With the default zone moved to Tokyo and the server time written in UTC, "5 minutes ago"
        // comes out only if getTimeAgo reads the string as UTC; 301000 ms is 5 minutes 1 second.
        // The finally block restores the zone for the other tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            server.setTimeZone(TimeZone.getTimeZone("UTC"));
            String lastSeen = server.format(new Date(System.currentTimeMillis() - 301000));
            assertEquals("5 minutes ago", Tools.getTimeAgo(lastSeen, app));
            // The literal text "null", as the server sends for a missing time, yields an empty
            // string.
            assertEquals("", Tools.getTimeAgo("null", app));
        } finally {
            TimeZone.setDefault(zone);
        }
        String[] codes = {"msg_image", "msg_video", "msg_audio", "msg_sticker"};
        int[] labels = {R.string.msg_image, R.string.msg_video, R.string.msg_audio, R.string.msg_sticker};
        // Each media code must show text containing its label resource, formatted with an empty
        // argument and trimmed; ordinary text passes through unchanged.
        for (int i = 0; i < codes.length; i++) {
            String shown = Tools.selectLastMsg(codes[i], app);
            assertTrue(shown, shown.contains(app.getString(labels[i], "").trim()));
        }
        assertEquals("see you at 5", Tools.selectLastMsg("see you at 5", app));
    }

    @Test
    public void bubbleFollowsEveryColourTheSettingsOffer() {
        // With no colour saved the bubble is blue; then every value the settings list offers must
        // map to the drawable named bubble_ plus that value.
        assertEquals("bubble_blue", app.getResources().getResourceEntryName(Tools.getDrawableInMessageColor(app)));
        for (String colour : app.getResources().getStringArray(R.array.colorChatValues)) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("colorChat", colour).apply();
            assertEquals("bubble_" + colour, app.getResources().getResourceEntryName(Tools.getDrawableInMessageColor(app)));
        }
    }

    @Test
    public void messageIdsFollowTheLastOneTheServerAccepted() {
        // Fresh preferences start at 1. After the server accepts id 41 the next ids are 42 and 43;
        // an answer without id_msg leaves the saved 41 in place.
        assertEquals("1", Tools.getMsgId(app));
        Tools.saveLastIdMsg("{\"command\":\"send_msg\",\"id_msg\":41}", app);
        Tools.saveLastIdMsg("{\"command\":\"send_msg\"}", app);
        assertEquals("42", Tools.getMsgId(app));
        assertEquals("43", Tools.getMsgId(app));
    }
}
