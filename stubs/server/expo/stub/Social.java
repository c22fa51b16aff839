/*
 * Part of the stand-in for the app's backend (see StubServer), written from the app's own callers for tests and local
 * runs. It is not the real server.
 */
package expo.stub;

import static expo.stub.Data.str;
import static expo.stub.StubServer.PAGE;
import static expo.stub.StubServer.page;
import static expo.stub.StubServer.result;
import static expo.stub.StubServer.routes;
import static expo.stub.StubServer.wrapped;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Accounts, sessions, follows, posts ("汇聊" and the "扎堆" group boards) and comments, all kept in memory from what
 * the app sends. Calls that carry userid and checkkey are checked against the key of the user's last login (Result 101
 * when it is missing or stale). SMS codes are random; each is kept and written to the log as "SMS <phone> <code>".
 */
final class Social {
    static final class User {
        String id, name, login = "", phone = "", password, gender = "", email = "", company = "", post = "",
                signature = "", openid, key;
        int type;
        long updateOn = System.currentTimeMillis();
        final Set<String> follows = new LinkedHashSet<>();
    }

    static final class Post {
        long id, time;
        String user, content, images, group = "", groupName = "";
        final Set<String> likes = new HashSet<>();
        int comments;
    }

    static final class Comment {
        String id, user, content;
        long post, time;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<Long, Post> posts = new LinkedHashMap<>();
    final Map<String, Comment> comments = new LinkedHashMap<>();
    /** Registration codes by phone, phones whose code was checked, and pending bind/unbind codes by user id. */
    final Map<String, String> registerCodes = new HashMap<>();
    final Set<String> checkedPhones = new HashSet<>();
    final Map<String, String[]> bindCodes = new HashMap<>();
    final Map<String, String> unbindCodes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextUser = 1001, nextComment = 1;
    private long nextPost = 1, lastTime;

    Social() {
        for (JsonObject o : StubServer.data.users) {
            User u = new User();
            u.id = str(o, "UserID");
            u.name = str(o, "Name");
            u.login = str(o, "LoginName");
            u.phone = str(o, "MobilePhone");
            u.password = o.has("_password") ? str(o, "_password") : null;
            u.openid = o.has("_openid") ? str(o, "_openid") : null;
            u.gender = str(o, "Gender");
            u.email = str(o, "EMail");
            u.company = str(o, "Company");
            u.post = str(o, "Post");
            u.signature = str(o, "Signature");
            u.type = (int) Data.num(o, "UserType");
            users.put(u.id, u);
        }
    }

    void register() {
        routes.put("/exhibition/user/gettelphonecodecheck", this::registerCode);
        routes.put("/exhibition/user/telphonecodecheck", this::checkRegisterCode);
        routes.put("/exhibition/user/userregisterbytelphone", this::registerByPhone);
        routes.put("/exhibition/user/userregister", this::registerByQQ);
        routes.put("/exhibition/user/userlogin", this::login);
        routes.put("/exhibition/user/getuserinfo", r -> session(r, u -> info(u, 1, "")));
        routes.put("/exhibition/user/updateuserinfo", this::update);
        routes.put("/exhibition/user/uploaduserfigure", r -> session(r, u -> {
            byte[] figure = r.files.get("figure");
            if (figure == null || figure.length == 0)
                return result(0, "请选择头像");
            StubServer.pictures.put(u.id, figure);
            return info(u, 1, "头像已上传");
        }));
        routes.put("/exhibition/user/bindtelphone", this::bind);
        routes.put("/exhibition/user/bindtelphonecodecheck", this::checkBind);
        routes.put("/exhibition/user/unbindtelphone", r -> session(r, u -> {
            if (u.phone.isEmpty())
                return result(0, "没有绑定手机");
            unbindCodes.put(u.id, sms(u.phone));
            return result(1, "验证码已发送");
        }));
        routes.put("/exhibition/user/unbindtelphonecodecheck", r -> session(r, u -> {
            String code = unbindCodes.get(u.id);
            if (code == null || !code.equals(r.s("code")))
                return result(0, "验证码错误");
            unbindCodes.remove(u.id);
            u.phone = "";
            return info(u, 1, "已解除绑定");
        }));
        routes.put("/exhibition/user/detail", this::detail);
        routes.put("/exhibition/user/search", this::search);
        routes.put("/exhibition/user/follow2", this::follow);
        routes.put("/exhibition/user/followlist2", r -> {
            User u = users.get(r.s("userid"));
            if (u == null)
                return result(0, "用户不存在");
            List<User> l = u.follows.stream().map(users::get).collect(Collectors.toList());
            return wrapped(briefs(r.p.has("page") ? page(l, r.page()) : l));
        });
        routes.put("/exhibition/user/fans", r -> {
            String id = r.s("userid");
            if (!users.containsKey(id))
                return result(0, "用户不存在");
            return wrapped(briefs(page(users.values().stream().filter(f -> f.follows.contains(id)).collect(Collectors.toList()), r.page())));
        });

        routes.put("/exhibition/weibo/new", this::newPost);
        routes.put("/exhibition/weibo/mylist", r -> session(r, u -> posts(r, p -> p.user.equals(u.id) || u.follows.contains(p.user))));
        routes.put("/exhibition/weibo/zhadui", r -> posts(r, p -> !p.group.isEmpty() && p.group.equals(r.s("zhaduiid"))));
        routes.put("/exhibition/weibo/list", r -> posts(r, p -> p.user.equals(r.s("userid"))));
        routes.put("/exhibition/weibo/detail", r -> {
            Post p = posts.get(r.l("weiboid", -1));
            if (p == null)
                return result(0, "该内容已删除");
            JsonObject o = post(p);
            o.addProperty("Result", 1);
            o.addProperty("Message", "");
            return o;
        });
        routes.put("/exhibition/weibo/delete", r -> session(r, u -> {
            Post p = posts.get(r.l("weiboid", -1));
            if (p == null)
                return result(0, "该内容已删除");
            if (!p.user.equals(u.id))
                return result(0, "只能删除自己发的内容");
            posts.remove(p.id);
            comments.values().removeIf(c -> c.post == p.id);
            for (String image : p.images.split(","))
                StubServer.pictures.remove(image);
            return result(1, "删除成功");
        }));
        routes.put("/exhibition/weibo/zan", r -> session(r, u -> {
            Post p = posts.get(r.l("weiboid", -1));
            if (p == null)
                return result(0, "该内容已删除");
            if (r.l("type", 0) == 1)
                p.likes.remove(u.id);
            else
                p.likes.add(u.id);
            return result(1, "");
        }));
        routes.put("/exhibition/weibo/commentlist", r -> {
            Post p = posts.get(r.l("weiboid", -1));
            if (p == null)
                return result(0, "该内容已删除");
            long time = r.l("time", 0);
            List<Comment> l = comments.values().stream()
                    .filter(c -> c.post == p.id && (time <= 0 || c.time < time))
                    .sorted((a, b) -> Long.compare(b.time, a.time)).limit(PAGE).collect(Collectors.toList());
            JsonArray a = new JsonArray();
            for (Comment c : l) {
                JsonObject o = new JsonObject();
                o.addProperty("ID", c.id);
                o.addProperty("WeiboID", String.valueOf(c.post));
                o.addProperty("CreateTime", c.time);
                o.addProperty("UserID", c.user);
                o.addProperty("UserName", users.get(c.user).name);
                o.addProperty("Content", c.content);
                a.add(o);
            }
            return wrapped(a);
        });
        routes.put("/exhibition/weibo/commentadd", r -> session(r, u -> {
            Post p = posts.get(r.l("weiboid", -1));
            if (p == null)
                return result(0, "该内容已删除");
            if (r.s("content").isBlank())
                return result(0, "评论内容不能为空");
            Comment c = new Comment();
            c.id = "cm" + nextComment++;
            c.user = u.id;
            c.post = p.id;
            c.content = r.s("content");
            c.time = now();
            comments.put(c.id, c);
            p.comments++;
            return result(1, "评论成功");
        }));
        routes.put("/exhibition/weibo/commentdelete", r -> session(r, u -> {
            Comment c = comments.get(r.s("commentid"));
            if (c == null)
                return result(0, "评论不存在");
            Post p = posts.get(c.post);
            if (!c.user.equals(u.id) && (p == null || !p.user.equals(u.id)))
                return result(0, "只能删除自己的评论或自己内容下的评论");
            comments.remove(c.id);
            if (p != null)
                p.comments--;
            return result(1, "删除成功");
        }));
    }

    interface WithUser {
        Object answer(User u) throws Exception;
    }

    /** Runs the call for the user whose userid and checkkey match his last login; otherwise Result 101. */
    private Object session(StubServer.Req r, WithUser call) throws Exception {
        User u = users.get(r.s("userid"));
        if (u == null || u.key == null || !u.key.equals(r.s("checkkey")))
            return result(101, "登录已失效，请重新登录");
        return call.answer(u);
    }

    /**
     * Strictly increasing creation times, so that time cursors never skip an item. Like the backend, the
     * wall clock of UTC+8 counted as if it were UTC: the app takes 8 hours off when it shows them.
     */
    private long now() {
        lastTime = Math.max(System.currentTimeMillis() + 8 * 3600000L, lastTime + 1);
        return lastTime;
    }

    /** "Sends" a new code to the phone: keeps it (the caller stores it) and writes it to the log. */
    private String sms(String phone) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        StubServer.log("SMS " + phone + " " + code);
        return code;
    }

    private static boolean isNickname(String s) {
        return s.matches("[A-Za-z0-9_\\u4e00-\\u9fa5]{2,20}");
    }

    private boolean phoneTaken(String phone) {
        return users.values().stream().anyMatch(u -> u.phone.equals(phone) || u.login.equals(phone));
    }

    private boolean nameTaken(String name, User except) {
        return users.values().stream().anyMatch(u -> u != except && u.name.equals(name));
    }

    // ---------------------------------------------------------------- accounts

    /** GetTelphoneCodeCheck {telphone}: 102 when the phone has an account, else a code is sent. */
    private Object registerCode(StubServer.Req r) {
        String phone = r.s("telphone");
        if (phoneTaken(phone))
            return result(102, "该手机号已注册");
        registerCodes.put(phone, sms(phone));
        return result(1, "验证码已发送");
    }

    /** TelphoneCodeCheck {telphone, code}. */
    private Object checkRegisterCode(StubServer.Req r) {
        String phone = r.s("telphone");
        String code = registerCodes.get(phone);
        if (code == null || !code.equals(r.s("code")))
            return result(0, "验证码错误");
        registerCodes.remove(phone);
        checkedPhones.add(phone);
        return result(1, "验证成功");
    }

    /** UserRegisterByTelphone (multipart) {telphone (checked before), password, nickname, gender} + figure. */
    private Object registerByPhone(StubServer.Req r) {
        String phone = r.s("telphone"), name = r.s("nickname"), password = r.s("password");
        if (!checkedPhones.contains(phone))
            return result(0, "请先验证手机号码");
        if (phoneTaken(phone))
            return result(102, "该手机号已注册");
        if (!isNickname(name))
            return result(0, "昵称为2-20个字母、数字、下划线或汉字");
        if (nameTaken(name, null))
            return result(102, "该昵称已存在");
        User u = newUser(name, r.s("gender"));
        u.login = phone;
        u.phone = phone;
        u.password = password;
        checkedPhones.remove(phone);
        byte[] figure = r.files.get("figure");
        if (figure != null && figure.length > 0)
            StubServer.pictures.put(u.id, figure);
        return info(u, 1, "注册成功");
    }

    /** UserRegister {openid, nickname, gender, ...}: a QQ account (the token cannot be checked here). */
    private Object registerByQQ(StubServer.Req r) {
        String openid = r.s("openid"), name = r.s("nickname");
        if (openid.isEmpty())
            return result(0, "缺少openid");
        for (User u : users.values())
            if (openid.equals(u.openid))
                return info(u, 1, "已注册");
        if (!isNickname(name) || nameTaken(name, null))
            return result(102, "该昵称已存在或不可用");
        User u = newUser(name, r.s("gender"));
        u.login = name;
        u.openid = openid;
        return info(u, 1, "注册成功");
    }

    private User newUser(String name, String gender) {
        User u = new User();
        u.id = "u" + nextUser++;
        u.name = name;
        u.gender = gender;
        users.put(u.id, u);
        return u;
    }

    /** UserLogin: logintype 2 {username (login name or phone), password}, logintype 1 {openid}. A new check key each time. */
    private Object login(StubServer.Req r) {
        User found = null;
        if (r.s("logintype").equals("1")) {
            for (User u : users.values())
                if (!r.s("openid").isEmpty() && r.s("openid").equals(u.openid))
                    found = u;
        } else {
            String name = r.s("username");
            for (User u : users.values())
                if (!name.isEmpty() && (name.equals(u.login) || name.equals(u.phone)) && r.s("password").equals(u.password))
                    found = u;
        }
        if (found == null)
            return result(0, "用户名或密码错误");
        found.key = UUID.randomUUID().toString().replace("-", "");
        JsonObject o = info(found, 1, "登录成功");
        o.addProperty("AccessToken", r.s("accesstoken"));
        return o;
    }

    /** UpdateUserInfo {key: name/email/company/post/signature/gender, value}; 102 when the nickname is taken. */
    private Object update(StubServer.Req r) throws Exception {
        return session(r, u -> {
            String v = r.s("value").trim();
            switch (r.s("key")) {
                case "name" -> {
                    if (!isNickname(v))
                        return result(0, "昵称为2-20个字母、数字、下划线或汉字");
                    if (nameTaken(v, u))
                        return result(102, "该昵称已存在");
                    u.name = v;
                }
                case "email" -> u.email = v;
                case "company" -> u.company = v;
                case "post" -> u.post = v;
                case "signature" -> u.signature = v;
                case "gender" -> u.gender = v;
                default -> {
                    return result(0, "不能修改该项");
                }
            }
            u.updateOn = System.currentTimeMillis();
            return info(u, 1, "修改成功");
        });
    }

    /**
     * BindTelphone {telphone}: 103 when the phone is used by an account; otherwise a code is sent to it.
     * Sent with no login at all (the registration code screen's resend), it sends the registration code again.
     */
    private Object bind(StubServer.Req r) throws Exception {
        if (r.s("userid").isEmpty() && r.s("checkkey").isEmpty())
            return registerCode(r);
        return session(r, u -> {
            String phone = r.s("telphone");
            if (phoneTaken(phone))
                return result(103, "该手机号已被注册或绑定");
            if (!u.phone.isEmpty())
                return result(0, "已绑定手机，请先解除绑定");
            bindCodes.put(u.id, new String[]{phone, sms(phone)});
            return result(1, "验证码已发送");
        });
    }

    /** BindTelphoneCodeCheck {code}: binds the phone of the pending BindTelphone. */
    private Object checkBind(StubServer.Req r) throws Exception {
        return session(r, u -> {
            String[] pending = bindCodes.get(u.id);
            if (pending == null || !pending[1].equals(r.s("code")))
                return result(0, "验证码错误");
            if (phoneTaken(pending[0]))
                return result(103, "该手机号已被注册或绑定");
            bindCodes.remove(u.id);
            u.phone = pending[0];
            return info(u, 1, "绑定成功");
        });
    }

    /** QQInformation: the own profile (with the check key of the last login). */
    private JsonObject info(User u, int code, String message) {
        JsonObject o = result(code, message);
        o.remove("Data");
        o.addProperty("ID", u.id);
        o.addProperty("Name", u.name);
        o.addProperty("CheckKey", u.key);
        o.addProperty("LoginName", u.login);
        o.addProperty("MobilePhone", u.phone);
        o.addProperty("Gender", u.gender);
        o.addProperty("EMail", u.email);
        o.addProperty("Signature", u.signature);
        o.addProperty("Company", u.company);
        o.addProperty("Post", u.post);
        o.addProperty("OpenId", u.openid);
        return o;
    }

    /** User as the lists show it. */
    JsonObject brief(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("UserID", u.id);
        o.addProperty("Name", u.name);
        o.addProperty("LoginName", u.login);
        o.addProperty("Signature", u.signature);
        o.addProperty("UserType", u.type);
        o.addProperty("Gender", u.gender);
        o.addProperty("UpdateOn", u.updateOn);
        return o;
    }

    private JsonArray briefs(List<User> l) {
        JsonArray a = new JsonArray();
        for (User u : l)
            a.add(brief(u));
        return a;
    }

    /** User/Detail {userid}: the profile with counts of posts, news, products, fans and follows. */
    private Object detail(StubServer.Req r) {
        User u = users.get(r.s("userid"));
        if (u == null)
            return result(0, "用户不存在");
        JsonObject o = brief(u);
        o.addProperty("Result", 1);
        o.addProperty("Message", "");
        o.addProperty("MobilePhone", u.phone);
        o.addProperty("Company", u.company);
        o.addProperty("Post", u.post);
        o.addProperty("Weibo", posts.values().stream().filter(p -> p.user.equals(u.id)).count());
        o.addProperty("News", StubServer.data.news.stream().filter(Data.eq("CompanyID", u.id)).count());
        o.addProperty("Product", StubServer.data.products.stream().filter(Data.eq("CompanyID", u.id)).count());
        o.addProperty("Fans", users.values().stream().filter(f -> f.follows.contains(u.id)).count());
        o.addProperty("Follows", u.follows.size());
        return o;
    }

    /** User/Search {key, page}: name or login name contains key. A first page with no hit has no Data ("nobody found"). */
    private Object search(StubServer.Req r) {
        String key = r.s("key").trim().toLowerCase(Locale.ROOT);
        List<User> hits = key.isEmpty() ? List.of() : users.values().stream()
                .filter(u -> (u.name + "\n" + u.login).toLowerCase(Locale.ROOT).contains(key)).collect(Collectors.toList());
        if (hits.isEmpty() && r.page() == 1) {
            JsonObject none = result(1, "用户不存在");
            none.remove("Data");
            return none;
        }
        return wrapped(briefs(page(hits, r.page())));
    }

    /** Follow2 {userid2, type: 0 follow, -1 unfollow}; asking for the state already there also succeeds. */
    private Object follow(StubServer.Req r) throws Exception {
        return session(r, u -> {
            String target = r.s("userid2");
            if (!users.containsKey(target))
                return result(0, "用户不存在");
            if (r.l("type", 0) == -1) {
                u.follows.remove(target);
                return result(1, "已取消关注");
            }
            u.follows.add(target);
            return result(1, "关注成功");
        });
    }

    // ---------------------------------------------------------------- posts

    /** Weibo/New (multipart) {content, imagecount, zhadui?} + image1..image9: a post in 汇聊, or on a group's board. */
    private Object newPost(StubServer.Req r) throws Exception {
        return session(r, u -> {
            Post p = new Post();
            String group = r.s("zhadui");
            if (!group.isEmpty()) {
                JsonObject e = StubServer.data.find(StubServer.data.exhibitions, "ZhaDuiID", group);
                if (e == null)
                    return result(0, "扎堆不存在");
                p.group = group;
                p.groupName = str(e, "Title");
            }
            p.id = nextPost++;
            List<String> images = new ArrayList<>();
            for (int i = 1; i <= 9; i++) {
                byte[] b = r.files.get("image" + i);
                if (b != null && b.length > 0) {
                    String id = "w" + p.id + "_" + i;
                    StubServer.pictures.put(id, b);
                    images.add(id);
                }
            }
            p.content = r.s("content");
            if (p.content.isBlank() && images.isEmpty())
                return result(0, "先插入几张图片或写一些东西吧");
            p.images = String.join(",", images);
            p.user = u.id;
            p.time = now();
            posts.put(p.id, p);
            return result(1, "发送成功");
        });
    }

    /** BbsPosts of the posts that pass the filter with CreateTime < time (time <= 0: from the newest), newest first. */
    private Object posts(StubServer.Req r, Predicate<Post> filter) {
        long time = r.l("time", 0);
        JsonArray a = new JsonArray();
        posts.values().stream().filter(p -> filter.test(p) && (time <= 0 || p.time < time))
                .sorted((x, y) -> Long.compare(y.time, x.time)).limit(PAGE).forEach(p -> a.add(post(p)));
        return wrapped(a);
    }

    private JsonObject post(Post p) {
        User u = users.get(p.user);
        JsonObject o = new JsonObject();
        o.addProperty("ID", p.id);
        o.addProperty("UserID", p.user);
        o.addProperty("UserName", u.name);
        o.addProperty("UserType", u.type);
        o.addProperty("Content", p.content);
        o.addProperty("Images", p.images);
        o.addProperty("ZhaDuiID", p.group);
        o.addProperty("ZhaDuiName", p.groupName);
        o.addProperty("CreateTime", p.time);
        o.addProperty("Comment", p.comments);
        o.addProperty("Zan", p.likes.size());
        return o;
    }
}
