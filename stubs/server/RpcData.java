/*
 * Stands for the data and the methods of the app's own RPC server (component localhost.rcp, see
 * RpcServer): users, invitations, contacts/friends with their chats and messages, blocks, comments
 * and votes, kept in memory and written to one JSON file after every call. Each method answers the
 * JSON the app's receivers read: {"type":"response","response":{"command":…}} or
 * {"type":"error","error":…}. Names, statuses, countries, cities, comments and text messages are
 * Base64 text, as the app decodes them; the app sends comments and messages as plain text.
 */

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

class RpcData {

    /** Rows in one page of every list. */
    private static final int PAGE = 10;
    /** Last-message codes of the media kinds (QuickstartPreferences.TYPE_VIDEO … TYPE_STICKER), as Tools.selectLastMsg reads them. */
    private static final String[] MEDIA_CODES = {"", "", "msg_video", "msg_audio", "msg_image", "msg_sticker"};
    private static final String[] TABLES = {"users", "invitations", "contacts", "blocks", "chats", "comments", "votes", "pushes"};

    private final File file;
    private final JSONObject root;

    /** An error code answered as {"type":"error","error":code}. */
    private static class Fail extends RuntimeException {
        Fail(String code) { super(code); }
    }

    RpcData(File file) throws Exception {
        this.file = file;
        root = file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
        for (String table : TABLES) {
            if (!root.has(table)) root.put(table, new JSONArray());
        }
    }

    /** Runs one RPC on the stored data and answers its JSON. */
    JSONObject call(String method, String params) {
        JSONObject r = new JSONObject().put("command", method);
        try {
            JSONObject p = new JSONObject(params);
            switch (method) {
                case "register": register(p, r, false); break;
                case "registerAndDelete": register(p, r, true); break;
                case "check_login": checkLogin(p, r); break;
                case "get_info_account": getInfoAccount(p, r); break;
                case "refreshToken": user(p, "username").put("fcm_token", p.optString("refreshedToken")); break;
                case "updateLastSeen": user(p, "username").put("lastseen", now()); break;
                case "savePref": savePref(p); break;
                case "saveProfile": saveProfile(p); break;
                case "update_profile_image": thumbnail(user(p, "username").put("profile_picture", p.optString("profile_picture"))); break;
                case "update_profile_image_thumb": thumbnail(user(p, "username").put("profile_picture_thumb", p.optString("profile_picture_thumb"))); break;
                case "update_profile_video": user(p, "username").put("profile_video", p.optString("profile_video")); break;
                case "disableInvitations": user(p, "username").put("disabled_invitations", p.optBoolean("disable")); break;
                case "delete_account": deleteUser(user(p, "username").getString("username")); break;
                case "ban_account": banAccount(p, r); break;
                case "get_info_profile": getInfoProfile(p, r); break;
                case "getMembers": getMembers(p, r, false); break;
                case "filterUsers": getMembers(p, r.put("command", "getMembers"), true); break;
                case "getBlockedPeople": getBlockedPeople(p, r); break;
                case "filterBlockedUsers": getBlockedPeople(p, r); break;
                case "sendInvitation": sendInvitation(p, r); break;
                case "unblockPerson": unblockPerson(p); break;
                case "getInvitations": getInvitations(p, r, false); break;
                case "filterInvitations": getInvitations(p, r.put("command", "getInvitations"), true); break;
                case "update_list_invitations": updateListInvitations(p, r); break;
                case "decline_invitations": declineInvitations(p); break;
                case "getContacts": getContacts(p, r, false); break;
                case "filterContacts": getContacts(p, r.put("command", "getContacts"), true); break;
                case "change_list": changeList(p); break;
                case "block_list_people": blockListPeople(p); break;
                case "delete_all_people": deleteAllPeople(p); break;
                case "delete_contact": removeContacts(user(p, "username"), friend(p)); break;
                case "block_delete_contact": block(user(p, "username"), friend(p)); break;
                case "get_messages_chat": getMessagesChat(p, r); break;
                case "send_msg": sendMsg(p, r); break;
                case "send_is_writing": sendIndicator(p, "is writing"); break;
                case "send_is_recording": sendIndicator(p, "is recording"); break;
                case "update_read_messages": relation(p).put("unread", 0); break;
                case "clear_chat": clearChat(p); break;
                case "update_vote": vote(p, r, p.optString("vote")); break;
                case "remove_vote": vote(p, r, ""); break;
                case "get_comments": getComments(p, r); break;
                case "save_comment": saveComment(p, r); break;
                case "remove_comment": removeComment(p, r); break;
                default: throw new Fail("unknown_method");
            }
            save();
            return new JSONObject().put("type", "response").put("response", r);
        } catch (Fail f) {
            return new JSONObject().put("type", "error").put("error", f.getMessage());
        } catch (RuntimeException e) {
            // A request the methods cannot read: a missing field, a malformed date.
            RpcServer.log(method + " failed: " + e);
            return new JSONObject().put("type", "error").put("error", "bad_request");
        }
    }

    /**
     * Makes the thumbnail object of the user's profile picture in the S3 stand-in's store
     * (target/stubs-run/s3, beside the data file) from the uploaded picture, when the app did not
     * upload it too.
     */
    private void thumbnail(JSONObject u) {
        try {
            S3Server.thumbnail(new File(file.getParentFile(), "s3"), u.getString("profile_picture"), u.getString("profile_picture_thumb"));
        } catch (IOException e) {
            RpcServer.log("thumbnail failed: " + e);
        }
    }

    // ---- account ----

    /**
     * register / registerAndDelete {username, passw, email, idAndroid}. A device that already has an
     * account gets the answer device_repeated with what AlertCreateAnotherAccount sends back;
     * registerAndDelete first deletes the device's accounts.
     */
    private void register(JSONObject p, JSONObject r, boolean deleteOld) {
        String username = p.getString("username");
        String device = p.optString("idAndroid");
        Predicate<JSONObject> onDevice = u -> !device.isEmpty() && device.equals(u.getString("device"));
        JSONObject taken = findUser(username);
        if (taken != null && !(deleteOld && onDevice.test(taken))) throw new Fail("username_repeated");
        if (deleteOld) {
            for (JSONObject old : rows("users", onDevice)) deleteUser(old.getString("username"));
        } else if (first("users", onDevice) != null) {
            r.put("command", "device_repeated").put("username", username).put("password", p.getString("passw")).put("email", p.getString("email"));
            return;
        }
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        String saltHex = hex(salt);
        arr("users").put(new JSONObject().put("id", nextId()).put("username", username).put("email", p.getString("email"))
                .put("salt", saltHex).put("password", digest("SHA-256", saltHex + p.getString("passw"))).put("device", device)
                .put("name", "").put("status", "").put("gender", "").put("birthday", "").put("country", "").put("city", "")
                .put("profile_picture", "").put("profile_picture_thumb", "").put("profile_video", "")
                .put("lastseen", now()).put("banned", false).put("invisible", false).put("disabled_invitations", false)
                .put("fcm_token", "").put("time_zone", "").put("prefs", new JSONObject()));
        r.put("username", username);
    }

    /** check_login {username, passw, idAndroid}: not_registered on a wrong name or password. */
    private void checkLogin(JSONObject p, JSONObject r) {
        JSONObject u = findUser(p.optString("username"));
        if (u == null || !u.getString("password").equals(digest("SHA-256", u.getString("salt") + p.optString("passw")))) {
            throw new Fail("not_registered");
        }
        if (u.getBoolean("banned")) throw new Fail("banned");
        u.put("device", p.optString("idAndroid")).put("lastseen", now());
        r.put("username", u.getString("username"));
    }

    /** get_info_account {username, idCel, idTimeZone}: the fields PrincipalTabs stores, under "data". */
    private void getInfoAccount(JSONObject p, JSONObject r) {
        JSONObject u = user(p, "username");
        String name = u.getString("username");
        u.put("fcm_token", p.optString("idCel")).put("time_zone", p.optString("idTimeZone"));
        r.put("data", new JSONObject().put("devices__likes", countVotes(name, "like")).put("devices__dislikes", countVotes(name, "dislike"))
                .put("birthdate_str", u.getString("birthday").isEmpty() ? "null" : u.getString("birthday"))
                .put("name", u.getString("name")).put("status", u.getString("status")).put("gender", u.getString("gender"))
                .put("country", u.getString("country")).put("city", u.getString("city")).put("user__email", u.getString("email"))
                .put("profile_video", u.getString("profile_video")).put("profile_picture", u.getString("profile_picture"))
                .put("totalComments", String.valueOf(rows("comments", c -> c.getString("to").equals(name)).size()))
                .put("id_timeZone", b64(u.getString("time_zone"))));
    }

    /** savePref {username, orderBy, filterCountry, gender, minAge, maxAge}: the people filters. */
    private void savePref(JSONObject p) {
        JSONObject prefs = new JSONObject();
        for (String key : new String[]{"orderBy", "filterCountry", "gender", "minAge", "maxAge"}) prefs.put(key, p.opt(key));
        user(p, "username").put("prefs", prefs);
    }

    /** saveProfile {username, name, status, gender, birthday, country, city}: the fields sent are stored as sent. */
    private void saveProfile(JSONObject p) {
        JSONObject u = user(p, "username");
        for (String key : new String[]{"name", "status", "gender", "birthday", "country", "city"}) {
            if (p.has(key)) u.put(key, p.getString(key));
        }
    }

    /** ban_account {username, friendUsername}: only the account "admin" bans. */
    private void banAccount(JSONObject p, JSONObject r) {
        JSONObject target = user(p, "friendUsername");
        if (user(p, "username").getString("username").equals("admin")) target.put("banned", true);
        r.put("banned", target.getBoolean("banned"));
    }

    /** Removes a user and everything that names it. */
    private void deleteUser(String name) {
        for (JSONObject c : rows("contacts", c -> c.getString("owner").equals(name))) removeContacts(findUser(name), findUser(c.getString("other")));
        remove("users", u -> u.getString("username").equals(name));
        remove("invitations", i -> i.getString("from").equals(name) || i.getString("to").equals(name));
        remove("blocks", b -> b.getString("from").equals(name) || b.getString("to").equals(name));
        remove("comments", c -> c.getString("from").equals(name) || c.getString("to").equals(name));
        remove("votes", v -> v.getString("from").equals(name) || v.getString("to").equals(name));
        remove("pushes", n -> n.getString("to").equals(name));
    }

    // ---- people ----

    /**
     * getMembers {username, orderBy, filterCountry, gender, isInvisible, minAge, maxAge, page} and
     * filterUsers (the same with query): members other than oneself, one's contacts and blocked,
     * banned or invisible people. A member without birthday passes any age range. A banned user
     * gets the error banned and the push error_banned_user, on which the people list resets the app.
     */
    private void getMembers(JSONObject p, JSONObject r, boolean search) {
        JSONObject owner = user(p, "username");
        String me = owner.getString("username");
        if (owner.getBoolean("banned")) {
            arr("pushes").put(new JSONObject().put("to", me).put("data", new JSONObject().put("type", "error").put("error", "error_banned_user")));
            save();
            throw new Fail("banned");
        }
        if (!search) owner.put("invisible", p.optBoolean("isInvisible"));
        String gender = p.optString("gender", "maleAndFemale");
        String country = p.optString("filterCountry", "all");
        String query = search ? p.optString("query") : "";
        List<JSONObject> users = rows("users", u -> {
            String name = u.getString("username");
            return !name.equals(me) && !u.getBoolean("banned") && !u.getBoolean("invisible")
                    && blockBetween(me, name) == null && contact(me, name) == null
                    && (!gender.equals("male") && !gender.equals("female") || gender.equalsIgnoreCase(u.getString("gender")))
                    && (country.equals("all") || country.equalsIgnoreCase(unb64(u.getString("country"))))
                    && ageIn(u.getString("birthday"), p.optInt("minAge", 0), p.optInt("maxAge", 200))
                    && matches(u, query);
        });
        sortPeople(users, search ? "by_last_conn" : p.optString("orderBy"));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject u : users) out.add(personRow(u, me));
        page(r, out, p).put("totalPeople", out.size());
    }

    /** getBlockedPeople {username, page} and filterBlockedUsers (the same with query). */
    private void getBlockedPeople(JSONObject p, JSONObject r) {
        String me = user(p, "username").getString("username");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject b : rows("blocks", b -> b.getString("from").equals(me))) {
            JSONObject u = findUser(b.getString("to"));
            if (matches(u, p.optString("query"))) out.add(personRow(u, me).put("isBlocked", true));
        }
        page(r, out, p).put("totalPeople", out.size());
    }

    /** sendInvitation {from_username, to_username}: ignored when the other disabled invitations, is a contact, blocked or already invited. */
    private void sendInvitation(JSONObject p, JSONObject r) {
        JSONObject from = user(p, "from_username"), to = user(p, "to_username");
        String a = from.getString("username"), b = to.getString("username");
        if (!a.equals(b) && !to.getBoolean("disabled_invitations") && blockBetween(a, b) == null && contact(a, b) == null
                && invitation(a, b) == null) {
            arr("invitations").put(new JSONObject().put("from", a).put("to", b).put("date", now()));
            push(b, "new invitation", new JSONObject().put("username", a));
        }
        r.put("has_invited", invitation(a, b) != null);
    }

    /** unblockPerson {from_username, to_username}. */
    private void unblockPerson(JSONObject p) {
        String a = user(p, "from_username").getString("username"), b = user(p, "to_username").getString("username");
        remove("blocks", x -> links(x, a, b));
    }

    /**
     * get_info_profile {username (who asks), friendUsername (the member), posList}: the member's
     * profile and what the asking user has to do with it (isAFriend, own comment, invited, blocked,
     * votes).
     */
    private void getInfoProfile(JSONObject p, JSONObject r) {
        JSONObject u = user(p, "friendUsername");
        String name = u.getString("username"), me = user(p, "username").getString("username");
        if (u.getBoolean("banned")) throw new Fail("user_doesnt_exist");
        JSONObject rel = contact(me, name), comment = comment(me, name), block = first("blocks", b -> links(b, me, name));
        r.put("id", u.getInt("id")).put("username", name).put("name", u.getString("name")).put("status", u.getString("status"))
                .put("gender", u.getString("gender")).put("birthdate_str", u.getString("birthday").isEmpty() ? "null" : u.getString("birthday"))
                .put("country", u.getString("country")).put("city", u.getString("city")).put("lastseen", u.getString("lastseen"))
                .put("profile_picture", u.getString("profile_picture")).put("profile_picture_thumb", u.getString("profile_picture_thumb"))
                .put("profile_video", u.getString("profile_video"))
                .put("numLikes", countVotes(name, "like")).put("numDislikes", countVotes(name, "dislike"))
                .put("totalComments", String.valueOf(rows("comments", c -> c.getString("to").equals(name)).size()))
                .put("isAFriend", rel != null).put("idChat", rel == null ? "" : rel.getString("chat"))
                .put("comment", comment == null ? "" : comment.getString("content")).put("has_invited", invitation(me, name) != null)
                .put("isBlocked", block != null)
                .put("wasLiked", voteOf(me, name).equals("like")).put("wasDisliked", voteOf(me, name).equals("dislike"))
                .put("disabled_invitations", u.getBoolean("disabled_invitations")).put("posList", p.optInt("posList", -1));
    }

    // ---- invitations ----

    /**
     * getInvitations {username, orderBy, withPostReset, page} and filterInvitations {username, query,
     * page}; totalInvitations, the tab's count, is all the user's invitations, a search's too.
     */
    private void getInvitations(JSONObject p, JSONObject r, boolean search) {
        String me = user(p, "username").getString("username");
        List<JSONObject> users = new ArrayList<>();
        for (JSONObject i : rows("invitations", i -> i.getString("to").equals(me))) {
            JSONObject u = findUser(i.getString("from"));
            if (matches(u, search ? p.optString("query") : "")) users.add(u);
        }
        sortPeople(users, search ? "by_last_conn" : p.optString("orderBy"));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject u : users) out.add(personRow(u, me));
        page(r, out, p).put("totalInvitations", rows("invitations", i -> i.getString("to").equals(me)).size())
                .put("withPostReset", !search && p.optBoolean("withPostReset"));
    }

    /**
     * update_list_invitations {from_username (who answers), to_username (the inviter's id), accepted}:
     * an accepted invitation makes both contacts of each other with one new chat.
     */
    private void updateListInvitations(JSONObject p, JSONObject r) {
        JSONObject me = user(p, "from_username"), inviter = userById(p.optInt("to_username"));
        String a = me.getString("username"), b = inviter.getString("username");
        remove("invitations", i -> links(i, a, b) || links(i, b, a));
        if (p.optBoolean("accepted") && contact(a, b) == null && blockBetween(a, b) == null) {
            String chat = String.valueOf(nextId());
            arr("chats").put(new JSONObject().put("id", chat).put("last_msg", "").put("last_date", now()).put("messages", new JSONArray()));
            for (String[] pair : new String[][]{{a, b}, {b, a}}) {
                arr("contacts").put(new JSONObject().put("owner", pair[0]).put("other", pair[1]).put("type", "contact")
                        .put("chat", chat).put("unread", 0).put("cleared", 0));
            }
            push(b, "accept invitation", new JSONObject().put("urlPicture", me.getString("profile_picture_thumb")).put("id_friend", me.getInt("id"))
                    .put("from", me.getString("name")).put("username", a).put("wasDisliked", voteOf(b, a).equals("dislike")).put("idChat", chat));
            r.put("idChat", chat);
        }
        r.put("accepted", p.optBoolean("accepted"));
    }

    /** decline_invitations {from_username}: drops every invitation the user received. */
    private void declineInvitations(JSONObject p) {
        String me = user(p, "from_username").getString("username");
        remove("invitations", i -> i.getString("to").equals(me));
    }

    // ---- contacts and friends ----

    /**
     * getContacts {username, typeList, orderBy, withPostReset, page} and filterContacts {username,
     * typeList, query, page}: the user's contacts or friends, by unread messages or last update;
     * totalItems, the tab's count, is all of that list, a search's too.
     */
    private void getContacts(JSONObject p, JSONObject r, boolean search) {
        JSONObject owner = user(p, "username");
        String me = owner.getString("username");
        String type = p.optString("typeList", "contact");
        List<JSONObject> rels = rows("contacts", c -> c.getString("owner").equals(me) && c.getString("type").equals(type)
                && (!search || matches(findUser(c.getString("other")), p.optString("query"))));
        Comparator<JSONObject> byUpdate = Comparator.comparing(c -> chat(c.getString("chat")).getString("last_date"));
        if (!search && p.optString("orderBy").equals("by_unread_msgs")) {
            rels.sort(Comparator.<JSONObject>comparingInt(c -> c.getInt("unread")).thenComparing(byUpdate).reversed());
        } else {
            rels.sort(byUpdate.reversed());
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject rel : rels) {
            JSONObject u = findUser(rel.getString("other")), chat = chat(rel.getString("chat"));
            String other = u.getString("username");
            out.add(new JSONObject().put("person2__id", u.getInt("id")).put("person2__name", u.getString("name"))
                    .put("person2__user__username", other).put("person2__profile_picture_thumb", u.getString("profile_picture_thumb"))
                    .put("friend_chat", chat.getString("id"))
                    .put("friend_chat__last_msg", lastId(chat) > rel.getInt("cleared") ? chat.getString("last_msg") : "")
                    .put("is_new_message", rel.getInt("unread") > 0).put("wasLiked", voteOf(me, other).equals("like"))
                    .put("wasDisliked", voteOf(me, other).equals("dislike")).put("reputation", reputation(other)));
        }
        page(r, out, p).put("totalItems", rows("contacts", c -> c.getString("owner").equals(me) && c.getString("type").equals(type)).size())
                .put("withPostReset", !search && p.optBoolean("withPostReset"));
    }

    /** change_list {username, newList, idsContacts}: moves the chosen people to contacts or friends. */
    private void changeList(JSONObject p) {
        String me = user(p, "username").getString("username");
        JSONArray ids = p.getJSONArray("idsContacts");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject rel = contact(me, userById(ids.optInt(i)).getString("username"));
            if (rel != null) rel.put("type", p.getString("newList"));
        }
    }

    /** block_list_people {username, idsPeople}. */
    private void blockListPeople(JSONObject p) {
        JSONObject me = user(p, "username");
        JSONArray ids = p.getJSONArray("idsPeople");
        for (int i = 0; i < ids.length(); i++) block(me, userById(ids.optInt(i)));
    }

    /** delete_all_people {from_username, type_relationship}: removes all contacts or all friends. */
    private void deleteAllPeople(JSONObject p) {
        JSONObject me = user(p, "from_username");
        String type = p.optString("type_relationship", "contact");
        for (JSONObject rel : rows("contacts", c -> c.getString("owner").equals(me.getString("username")) && c.getString("type").equals(type))) {
            removeContacts(me, findUser(rel.getString("other")));
        }
    }

    /** Both stop being contacts, and their chat goes. */
    private void removeContacts(JSONObject a, JSONObject b) {
        JSONObject rel = contact(a.getString("username"), b.getString("username"));
        if (rel == null) return;
        remove("chats", c -> c.getString("id").equals(rel.getString("chat")));
        remove("contacts", c -> c.getString("chat").equals(rel.getString("chat")));
    }

    private void block(JSONObject a, JSONObject b) {
        String x = a.getString("username"), y = b.getString("username");
        removeContacts(a, b);
        remove("invitations", i -> links(i, x, y) || links(i, y, x));
        if (first("blocks", k -> links(k, x, y)) == null) {
            arr("blocks").put(new JSONObject().put("from", x).put("to", y).put("date", now()));
        }
    }

    // ---- chat ----

    /**
     * get_messages_chat {username, idFriend, idChat, page}: page 1 is the newest messages, each page
     * in the order sent; reading page 1 marks the chat read.
     */
    private void getMessagesChat(JSONObject p, JSONObject r) {
        JSONObject rel = relation(p), chat = chat(rel.getString("chat"));
        JSONArray messages = chat.getJSONArray("messages");
        List<JSONObject> newest = new ArrayList<>();
        for (int i = messages.length() - 1; i >= 0; i--) {
            if (messages.getJSONObject(i).getInt("id_msg") > rel.getInt("cleared")) newest.add(messages.getJSONObject(i));
        }
        page(r, newest, p).put("idChat", chat.getString("id"));
        JSONArray data = r.getJSONArray("data"), inOrder = new JSONArray();
        for (int i = data.length() - 1; i >= 0; i--) inOrder.put(data.get(i));
        r.put("data", inOrder);
        if (r.getInt("page") == 1) rel.put("unread", 0);
    }

    /**
     * send_msg {username, idFriend, type_message, text_msg or, for media, url_media}: a message row
     * is {id_msg, type_message, text_msg (Base64), url_media, date, from_username}. The chat's last
     * message is the text or the code Tools.selectLastMsg shows for the media kind.
     */
    private void sendMsg(JSONObject p, JSONObject r) {
        JSONObject rel = relation(p), me = user(p, "username"), friend = findUser(rel.getString("other"));
        String a = me.getString("username"), b = friend.getString("username");
        JSONObject back = contact(b, a), chat = chat(rel.getString("chat"));
        int type = p.optInt("type_message", 1);
        String text = type == 1 ? p.optString("text_msg") : "";
        String media = type == 1 ? "" : p.optString("url_media", p.optString("text_msg"));
        JSONObject msg = new JSONObject().put("id_msg", nextId()).put("type_message", type).put("text_msg", b64(text))
                .put("url_media", media).put("date", now()).put("from_username", a);
        chat.getJSONArray("messages").put(msg);
        chat.put("last_msg", b64(type == 1 ? text : MEDIA_CODES[type])).put("last_date", msg.getString("date"));
        back.put("unread", back.getInt("unread") + 1);
        push(b, "new message", new JSONObject().put("id_friend", me.getInt("id")).put("usernameFriend", a)
                .put("pictureFriend", me.getString("profile_picture_thumb")).put("nameFriend", me.getString("name"))
                .put("id_chat", chat.getString("id")).put("wasLiked", voteOf(b, a).equals("like")).put("wasDisliked", voteOf(b, a).equals("dislike"))
                .put("type_message", type).put("text_msg", msg.getString("text_msg")).put("url_media", media)
                .put("relationship_type", back.getString("type")).put("id_msg", msg.getInt("id_msg")).put("date", msg.getString("date"))
                .put("from_username", a));
        r.put("id_msg", msg.getInt("id_msg")).put("idChat", chat.getString("id")).put("date", msg.getString("date")).put("type_message", type);
    }

    /** send_is_writing / send_is_recording {username, idFriend}: told to the friend. */
    private void sendIndicator(JSONObject p, String message) {
        JSONObject rel = relation(p);
        push(rel.getString("other"), message, new JSONObject().put("id_chat", rel.getString("chat")).put("username", rel.getString("owner")));
    }

    /** clear_chat {username, idFriend}: hides the messages so far from this user only. */
    private void clearChat(JSONObject p) {
        JSONObject rel = relation(p);
        rel.put("cleared", lastId(chat(rel.getString("chat")))).put("unread", 0);
    }

    /**
     * The asking user's contact row for the friend (idFriend) or the chat (idChat);
     * not_longer_friends when they are no longer contacts.
     */
    private JSONObject relation(JSONObject p) {
        String me = user(p, "username").getString("username");
        JSONObject rel = p.has("idFriend") ? contact(me, friend(p).getString("username"))
                : first("contacts", c -> c.getString("owner").equals(me) && c.getString("chat").equals(p.optString("idChat")));
        if (rel == null) throw new Fail("not_longer_friends");
        return rel;
    }

    private JSONObject friend(JSONObject p) {
        return userById(p.optInt("idFriend"));
    }

    // ---- votes and comments ----

    /** update_vote {username, friendUsername, vote: like|dislike} and remove_vote {username, friendUsername}. */
    private void vote(JSONObject p, JSONObject r, String vote) {
        String me = user(p, "username").getString("username"), other = user(p, "friendUsername").getString("username");
        if (me.equals(other)) throw new Fail("user_doesnt_exist");
        String old = voteOf(me, other);
        remove("votes", v -> links(v, me, other));
        if (vote.equals("like") || vote.equals("dislike")) arr("votes").put(new JSONObject().put("from", me).put("to", other).put("vote", vote));
        String now = voteOf(me, other);
        push(other, "update votes", new JSONObject()
                .put("like", String.valueOf((now.equals("like") ? 1 : 0) - (old.equals("like") ? 1 : 0)))
                .put("dislike", String.valueOf((now.equals("dislike") ? 1 : 0) - (old.equals("dislike") ? 1 : 0))));
        r.put("numLikes", countVotes(other, "like")).put("numDislikes", countVotes(other, "dislike"))
                .put("wasLiked", now.equals("like")).put("wasDisliked", now.equals("dislike"));
    }

    /** get_comments {ownerAccount, friendUsername, page}: comments on friendUsername's profile, newest first. */
    private void getComments(JSONObject p, JSONObject r) {
        String name = user(p, "friendUsername").getString("username");
        List<JSONObject> comments = rows("comments", c -> c.getString("to").equals(name));
        Collections.reverse(comments);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : comments) {
            JSONObject u = findUser(c.getString("from"));
            out.add(new JSONObject().put("fromP__user__username", u.getString("username")).put("fromP__name", u.getString("name"))
                    .put("fromP__profile_picture", u.getString("profile_picture")).put("content", c.getString("content"))
                    .put("date", c.getString("date")));
        }
        page(r, out, p).put("totalComments", String.valueOf(out.size()));
    }

    /** save_comment {username, friendUsername, comment}: one comment per author and profile, only between contacts. */
    private void saveComment(JSONObject p, JSONObject r) {
        JSONObject me = user(p, "username");
        String a = me.getString("username"), b = user(p, "friendUsername").getString("username");
        if (contact(a, b) == null) throw new Fail("not_longer_friends");
        remove("comments", c -> links(c, a, b));
        arr("comments").put(new JSONObject().put("from", a).put("to", b).put("content", b64(p.optString("comment"))).put("date", now()));
        push(b, "new comment", new JSONObject().put("pictureNot", me.getString("profile_picture_thumb"))
                .put("nameNot", me.getString("name")).put("usernameNot", a));
        r.put("totalComments", String.valueOf(rows("comments", c -> c.getString("to").equals(b)).size()));
    }

    /** remove_comment {username, friendUsername}. */
    private void removeComment(JSONObject p, JSONObject r) {
        String a = user(p, "username").getString("username"), b = user(p, "friendUsername").getString("username");
        remove("comments", c -> links(c, a, b));
        r.put("totalComments", String.valueOf(rows("comments", c -> c.getString("to").equals(b)).size()));
    }

    // ---- shared helpers ----

    /** One row of the people and invitations lists. */
    private JSONObject personRow(JSONObject u, String me) {
        String name = u.getString("username");
        return new JSONObject().put("id", u.getInt("id")).put("user__username", name).put("name", u.getString("name"))
                .put("country", u.getString("country")).put("city", u.getString("city")).put("lastseen", u.getString("lastseen"))
                .put("profile_picture_thumb", u.getString("profile_picture_thumb")).put("numLikes", countVotes(name, "like"))
                .put("numDislikes", countVotes(name, "dislike")).put("has_invited", invitation(me, name) != null)
                .put("disabled_invitations", u.getBoolean("disabled_invitations"));
    }

    /** Puts the request's page of rows under "data" with "page" and "totalPages". */
    private JSONObject page(JSONObject r, List<JSONObject> rows, JSONObject p) {
        int page = Math.max(1, p.optInt("page", 1));
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * PAGE; i < Math.min(rows.size(), page * PAGE); i++) data.put(rows.get(i));
        return r.put("data", data).put("page", page).put("totalPages", (rows.size() + PAGE - 1) / PAGE);
    }

    private void sortPeople(List<JSONObject> users, String orderBy) {
        Comparator<JSONObject> byLastSeen = Comparator.comparing(u -> u.getString("lastseen"));
        if (orderBy.equals("by_reputation")) {
            users.sort(Comparator.<JSONObject>comparingInt(u -> reputation(u.getString("username"))).thenComparing(byLastSeen).reversed());
        } else {
            users.sort(byLastSeen.reversed());
        }
    }

    /** An empty query matches everybody; otherwise the user name or the (decoded) name contains it. */
    private static boolean matches(JSONObject u, String query) {
        String q = query.toLowerCase();
        return u.getString("username").toLowerCase().contains(q) || unb64(u.getString("name")).toLowerCase().contains(q);
    }

    /** Birthday as the date picker writes it, "year/month/day/"; without one the age is not filtered. */
    private static boolean ageIn(String birthday, int min, int max) {
        String[] d = birthday.split("[/-]");
        if (d.length < 3) return true;
        int age = Period.between(LocalDate.of(Integer.parseInt(d[0].trim()), Integer.parseInt(d[1].trim()), Integer.parseInt(d[2].trim())),
                LocalDate.now(ZoneOffset.UTC)).getYears();
        return age >= min && age <= max;
    }

    /** Whether a row of a from/to table (invitations, blocks, comments, votes) goes from one user to the other. */
    private static boolean links(JSONObject row, String from, String to) {
        return row.getString("from").equals(from) && row.getString("to").equals(to);
    }

    private JSONObject user(JSONObject p, String key) {
        JSONObject u = findUser(p.optString(key));
        if (u == null) throw new Fail("user_doesnt_exist");
        return u;
    }

    private JSONObject findUser(String username) {
        return first("users", u -> u.getString("username").equals(username));
    }

    private JSONObject userById(int id) {
        JSONObject u = first("users", x -> x.getInt("id") == id);
        if (u == null) throw new Fail("user_doesnt_exist");
        return u;
    }

    private JSONObject contact(String owner, String other) {
        return first("contacts", c -> c.getString("owner").equals(owner) && c.getString("other").equals(other));
    }

    private JSONObject invitation(String from, String to) {
        return first("invitations", i -> links(i, from, to));
    }

    private JSONObject blockBetween(String a, String b) {
        return first("blocks", k -> links(k, a, b) || links(k, b, a));
    }

    private JSONObject comment(String from, String to) {
        return first("comments", c -> links(c, from, to));
    }

    private JSONObject chat(String id) {
        return first("chats", c -> c.getString("id").equals(id));
    }

    private static int lastId(JSONObject chat) {
        JSONArray messages = chat.getJSONArray("messages");
        return messages.length() == 0 ? 0 : messages.getJSONObject(messages.length() - 1).getInt("id_msg");
    }

    /** "like", "dislike" or "" for no vote. */
    private String voteOf(String from, String to) {
        JSONObject v = first("votes", x -> links(x, from, to));
        return v == null ? "" : v.getString("vote");
    }

    private int reputation(String name) {
        return countVotes(name, "like") - countVotes(name, "dislike");
    }

    private int countVotes(String to, String vote) {
        return rows("votes", v -> v.getString("to").equals(to) && v.getString("vote").equals(vote)).size();
    }

    /** Records the push the app's FcmListenerService would get: the data map {type, message, args}. */
    private void push(String to, String message, JSONObject args) {
        arr("pushes").put(new JSONObject().put("to", to)
                .put("data", new JSONObject().put("type", "notification").put("message", message).put("args", args.toString())));
    }

    private JSONArray arr(String table) {
        return root.getJSONArray(table);
    }

    private List<JSONObject> rows(String table, Predicate<JSONObject> filter) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = arr(table);
        for (int i = 0; i < a.length(); i++) {
            if (filter.test(a.getJSONObject(i))) out.add(a.getJSONObject(i));
        }
        return out;
    }

    private JSONObject first(String table, Predicate<JSONObject> filter) {
        List<JSONObject> found = rows(table, filter);
        return found.isEmpty() ? null : found.get(0);
    }

    private void remove(String table, Predicate<JSONObject> filter) {
        JSONArray a = arr(table);
        for (int i = a.length() - 1; i >= 0; i--) {
            if (filter.test(a.getJSONObject(i))) a.remove(i);
        }
    }

    private int nextId() {
        int id = root.optInt("nextId", 1);
        root.put("nextId", id + 1);
        return id;
    }

    private void save() {
        try {
            File tmp = new File(file.getPath() + ".tmp");
            Files.write(tmp.toPath(), root.toString(1).getBytes(StandardCharsets.UTF_8));
            // One rename: a reader never finds the file missing, as it would between delete and move.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String now() {
        return ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Text the app sent Base64, decoded; text that is not Base64 is taken as it is. */
    private static String unb64(String s) {
        try {
            return new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static String digest(String algorithm, String s) {
        try {
            return hex(MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return hex.toString();
    }
}
