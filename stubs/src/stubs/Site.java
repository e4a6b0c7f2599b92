// Stand-in: the WordPress site (all its host names are one site). Serves the REST API
// (index.php?rest_route= or /wp-json/), the infinite feed, app-update info, the comment and like
// forms, the HTML pages the app scrapes (home with the solar-term card, category, post), uploads
// as generated images and the update APK, all from stubs/data/site.json and posts.json, plus the
// test-control routes under /__stub/.
package stubs;

import static stubs.Json.obj;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import stubs.StubServer.Req;
import stubs.StubServer.Resp;

final class Site {
    static final ZoneId TZ = ZoneId.of("Asia/Shanghai");

    static final class Post {
        int id, views, likes;
        String type = "post", date, title, content, img, author, term;
        List<Integer> cats = new ArrayList<>();
        boolean sticky;
    }

    record Comment(int id, int post, String author, String date, String content) {}

    record Cat(int id, int parent, String name, String desc, String img) {}

    private String home, name, editor;
    private Map<String, Object> update;
    private final List<Cat> cats = new ArrayList<>();
    private final Map<Integer, Post> posts = new TreeMap<>();
    private final List<Comment> comments = new ArrayList<>();

    @SuppressWarnings("unchecked")
    synchronized void load() throws IOException {
        Map<String, Object> site = (Map<String, Object>) StubServer.readJson("site.json");
        home = (String) site.get("home");
        name = (String) site.get("name");
        editor = (String) site.get("editor");
        update = (Map<String, Object>) site.get("update");
        cats.clear(); posts.clear(); comments.clear();
        for (Object o : (List<Object>) site.get("categories")) {
            Map<String, Object> c = (Map<String, Object>) o;
            cats.add(new Cat(((Long) c.get("id")).intValue(), ((Long) c.getOrDefault("parent", 0L)).intValue(), (String) c.get("name"), (String) c.get("description"), (String) c.get("img")));
        }
        for (Object o : (List<Object>) StubServer.readJson("posts.json")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Post p = new Post();
            p.id = ((Long) m.get("id")).intValue();
            p.type = (String) m.getOrDefault("type", "post");
            p.date = (String) m.get("date");
            p.title = (String) m.get("title");
            p.content = ((String) m.get("content")).replace("{home}", home);
            p.img = (String) m.getOrDefault("img", "");
            p.author = (String) m.getOrDefault("author", editor);
            p.term = (String) m.get("term");
            p.views = ((Long) m.getOrDefault("views", 0L)).intValue();
            p.likes = ((Long) m.getOrDefault("likes", 0L)).intValue();
            p.sticky = Boolean.TRUE.equals(m.get("sticky"));
            for (Object c : (List<Object>) m.getOrDefault("cats", List.of())) p.cats.add(((Long) c).intValue());
            posts.put(p.id, p);
            for (Object c : (List<Object>) m.getOrDefault("comments", List.of())) {
                Map<String, Object> cm = (Map<String, Object>) c;
                comments.add(new Comment(comments.size() + 101, p.id, (String) cm.get("author"), (String) cm.get("date"), (String) cm.get("content")));
            }
        }
    }

    Resp handle(Req q) throws IOException {
        if (StubServer.isImagePath(q.path())) return StubServer.image(q.path());
        return q.path().endsWith(".apk") ? StubServer.apk() : data(q);
    }

    private synchronized Resp data(Req q) throws IOException {
        String path = q.path();
        if (path.startsWith("/__stub/")) return control(q);
        if (path.equals("/wp-admin/admin-ajax.php")) return like(q);
        if (path.equals("/wp-comments-post.php")) return postComment(q);
        String route = q.get("rest_route");
        if (route == null && path.startsWith("/wp-json/")) route = path.substring(8);
        if (route != null) return fields(rest(route, q), q.get("_fields"));
        if (!path.equals("/") && !path.equals("/index.php")) return notFound();
        if (q.get("mindu_infinite_feed") != null) return feed(q);
        if (q.get("mindu_app_update") != null) return Resp.json(200, update);
        if (q.get("cat") != null) return categoryPage(q.num("cat", 0));
        if (q.get("p") != null || q.get("page_id") != null) return postPage(q.num("p", q.num("page_id", 0)));
        return homePage();
    }

    // ---------- REST ----------

    private Resp rest(String route, Req q) {
        Matcher m = Pattern.compile("/wp/v2/(posts|pages)(?:/(\\d+))?/?").matcher(route);
        boolean embed = q.get("_embed") != null;
        if (m.matches()) {
            String type = m.group(1).equals("posts") ? "post" : "page";
            if (m.group(2) != null) {
                Post p = posts.get(Integer.parseInt(m.group(2)));
                if (p == null || !p.type.equals(type)) return Resp.json(404, obj("code", "rest_post_invalid_id", "message", "无效的文章 ID。", "data", obj("status", 404)));
                return Resp.json(200, postJson(p, embed));
            }
            Stream<Post> s = posts.values().stream().filter(p -> p.type.equals(type));
            String sticky = q.get("sticky");
            if (sticky != null) s = s.filter(p -> p.sticky == (sticky.equals("true") || sticky.equals("1")));
            if (q.get("categories") != null) {
                Set<Integer> want = ids(q.get("categories"));
                s = s.filter(p -> p.cats.stream().anyMatch(want::contains));
            }
            String search = q.get("search", "").trim();
            if (!search.isEmpty()) s = s.filter(p -> Arrays.stream(search.toLowerCase(Locale.ROOT).split("\\s+")).allMatch(t -> (p.title + " " + plain(p.content)).toLowerCase(Locale.ROOT).contains(t)));
            return page(newestFirst(s), q, p -> postJson(p, embed), "rest_post_invalid_page_number");
        }
        switch (route.replaceAll("/$", "")) {
            case "/wp/v2/categories":
                // Categories come back in site.json order, whereas WordPress sorts this endpoint
                // by name by default.
                return page(cats.stream().map(c -> obj("id", c.id(), "count", count(c.id()), "description", c.desc(), "link", home + "/?cat=" + c.id(), "name", c.name(),
                        "slug", "cat-" + c.id(), "taxonomy", "category", "parent", c.parent(), "meta", List.of())).collect(Collectors.toList()), q, x -> x, "rest_invalid_page_number");
            case "/wp/v2/comments":
                Set<Integer> onPosts = q.get("post") == null ? null : ids(q.get("post"));
                List<Comment> cs = comments.stream().filter(c -> onPosts == null || onPosts.contains(c.post()) && posts.containsKey(c.post()))
                        .sorted(Comparator.comparing(Comment::date).thenComparing(Comment::id).reversed()).collect(Collectors.toList());
                return page(cs, q, this::commentJson, "rest_comment_invalid_page_number");
            case "/wp/v2/media":
                // An explicit parent=0 lists every post that has an image, whereas WordPress reads
                // parent=0 as media with no parent only.
                int parent = q.num("parent", 0);
                return page(newestFirst(posts.values().stream().filter(p -> !p.img.isEmpty() && (parent == 0 || p.id == parent))), q, this::mediaJson, "rest_post_invalid_page_number");
            case "/mindu/v1/app-update":
                return Resp.json(200, update);
            // The media/ID route named by each post's wp:featuredmedia link also lands here as
            // rest_no_route, while WordPress answers it with the attachment.
            default:
                return Resp.json(404, obj("code", "rest_no_route", "message", "未找到匹配 URL 和请求方式的路由。", "data", obj("status", 404)));
        }
    }

    /** WordPress paging: per_page (default 10, max 100) and page; a page past the end is a 400. */
    private <T> Resp page(List<T> all, Req q, java.util.function.Function<T, Object> toJson, String errorCode) {
        // per_page is clamped into 1..100 and page is raised to at least 1. WordPress instead
        // rejects an out-of-range per_page or page with a 400 rest_invalid_param; here only a page
        // past the last one gets a 400.
        int per = Math.max(1, Math.min(100, q.num("per_page", 10))), page = Math.max(1, q.num("page", 1));
        int pages = (all.size() + per - 1) / per;
        if (page > Math.max(1, pages)) return Resp.json(400, obj("code", errorCode, "message", "请求的页码大于总页数。", "data", obj("status", 400)));
        List<Object> out = all.stream().skip((long) (page - 1) * per).limit(per).map(toJson).collect(Collectors.toList());
        return Resp.json(200, out).header("X-WP-Total", "" + all.size()).header("X-WP-TotalPages", "" + pages);
    }

    /** Applies _fields (top-level keys) to a JSON object or array response. */
    @SuppressWarnings("unchecked")
    private static Resp fields(Resp r, String fields) {
        if (fields == null || r.code() != 200 || !r.type().startsWith("application/json")) return r;
        Set<String> keep = new HashSet<>(Arrays.asList(fields.split(",")));
        Object o = Json.parse(new String(r.body(), StandardCharsets.UTF_8));
        // Only top-level keys are matched, so a nested name such as title.rendered drops the whole
        // title object here, while WordPress keeps that nested field.
        for (Object item : o instanceof List<?> l ? l : List.of(o)) if (item instanceof Map<?, ?> m) m.keySet().retainAll(keep);
        Resp out = Resp.json(200, o);
        out.headers().putAll(r.headers());
        return out;
    }

    private Map<String, Object> postJson(Post p, boolean embed) {
        String link = link(p), img = img(p), self = home + "/index.php?rest_route=/wp/v2/" + p.type + "s/" + p.id;
        int commentCount = commentsOf(p.id).size();
        // The rendered excerpt is the first 100 characters of plain text plus an ellipsis, unlike
        // WordPress's default of 55 words ending in [&hellip;].
        Map<String, Object> o = obj("id", p.id, "date", p.date, "date_gmt", gmt(p.date), "guid", obj("rendered", home + "/?p=" + p.id), "modified", p.date,
                "slug", p.type + "-" + p.id, "status", "publish", "type", p.type, "link", link, "title", obj("rendered", esc(p.title)),
                "content", obj("rendered", p.content, "protected", false), "excerpt", obj("rendered", "<p>" + excerpt(p, 100) + "</p>\n", "protected", false),
                "author", 1, "featured_media", img.isEmpty() ? 0 : mediaId(p), "comment_status", "open");
        if (p.type.equals("post")) { o.put("sticky", p.sticky); o.put("categories", p.cats); }
        o.put("meta", obj("specs_zan", String.valueOf(p.likes), "views", String.valueOf(p.views)));
        o.put("yoast_head_json", obj("title", p.title + " - " + name, "author", p.author,
                "og_image", img.isEmpty() ? List.of() : List.of(obj("width", 1024, "height", 683, "url", sized(img, "1024x683"), "type", "image/jpeg")),
                "twitter_misc", obj("作者", p.author, "预计阅读时间", Math.max(1, plain(p.content).length() / 300 + 1) + " 分钟"),
                "schema", obj("@context", "https://schema.org", "@graph", List.of(
                        obj("@type", "Article", "@id", link + "#article", "headline", p.title, "datePublished", p.date, "commentCount", commentCount, "thumbnailUrl", img),
                        obj("@type", "Organization", "@id", home + "/#organization", "name", name, "logo", obj("@id", home + "/#/schema/logo/image/", "url", home + "/wp-content/uploads/logo.png"))))));
        o.put("_links", obj("self", List.of(obj("href", self)), "wp:featuredmedia", List.of(obj("embeddable", true, "href", home + "/index.php?rest_route=/wp/v2/media/" + mediaId(p)))));
        if (embed && !img.isEmpty()) o.put("_embedded", obj("wp:featuredmedia", List.of(mediaJson(p))));
        return o;
    }

    private Object mediaJson(Post p) {
        String img = img(p);
        Map<String, Object> sizes = new LinkedHashMap<>();
        for (String[] s : new String[][]{{"medium", "300x200"}, {"medium_large", "768x512"}, {"large", "1024x683"}}) {
            String[] wh = s[1].split("x");
            sizes.put(s[0], obj("file", sized(img, s[1]).replaceAll(".*/", ""), "width", Integer.parseInt(wh[0]), "height", Integer.parseInt(wh[1]), "source_url", sized(img, s[1])));
        }
        sizes.put("full", obj("width", 1200, "height", 800, "source_url", img));
        return obj("id", mediaId(p), "date", p.date, "type", "attachment", "link", link(p) + "&attachment_id=" + mediaId(p), "title", obj("rendered", esc(p.title)),
                "media_type", "image", "mime_type", "image/jpeg", "post", p.id, "source_url", img, "media_details", obj("width", 1200, "height", 800, "sizes", sizes));
    }

    private Object commentJson(Comment c) {
        Post p = posts.get(c.post());
        return obj("id", c.id(), "post", c.post(), "parent", 0, "author", 0, "author_name", c.author(), "author_url", "", "date", c.date(), "date_gmt", gmt(c.date()),
                "content", obj("rendered", "<p>" + esc(c.content()) + "</p>\n"), "link", (p == null ? home + "/?p=" + c.post() : link(p)) + "#comment-" + c.id(),
                "status", "approved", "type", "comment");
    }

    // ---------- feed, forms ----------

    /** ?mindu_infinite_feed=1&type=archive&tax=category&term_id=&offset=&per_page= (term 0 = all posts). */
    private Resp feed(Req q) {
        int term = q.num("term_id", 0), offset = Math.max(0, q.num("offset", 0)), per = Math.max(1, Math.min(50, q.num("per_page", 20)));
        List<Post> all = newestFirst(posts.values().stream().filter(p -> p.type.equals("post") && (term == 0 || inCategory(p, term))));
        List<Object> items = all.stream().skip(offset).limit(per).map(p -> obj("id", p.id, "title", p.title, "excerpt", excerpt(p, 60),
                "date_short", p.date.substring(5, 10), "date", p.date.substring(0, 10), "views", p.views, "likes", p.likes, "comments", commentsOf(p.id).size(),
                "author", p.author, "url", link(p), "thumb", img(p).isEmpty() ? "" : sized(img(p), "300x200"))).collect(Collectors.toList());
        return Resp.json(200, obj("has_more", offset + per < all.size(), "total", all.size(), "items", items));
    }

    /** admin-ajax.php action=specs_zan&um_id=ID&um_action=ding: counts the like, answers the total. */
    private Resp like(Req q) {
        Post p = posts.get(q.num("um_id", 0));
        if (!"specs_zan".equals(q.get("action")) || p == null) return Resp.text(400, "text/html; charset=UTF-8", "0");
        if ("ding".equals(q.get("um_action"))) p.likes++;
        return Resp.text(200, "text/html; charset=UTF-8", String.valueOf(p.likes));
    }

    /** wp-comments-post.php: stores the comment (approved) and redirects to it, as WordPress does. */
    private Resp postComment(Req q) {
        Post p = posts.get(q.num("comment_post_ID", 0));
        if (p == null) return notFound();
        String author = q.get("author", "").trim(), email = q.get("email", "").trim(), text = q.get("comment", "").trim();
        if (author.isEmpty() || email.isEmpty()) return Resp.html(400, "<p><strong>错误</strong>：请填写必填项（姓名和电子邮箱地址）。</p>");
        if (text.isEmpty()) return Resp.html(400, "<p><strong>错误</strong>：请输入评论。</p>");
        // No duplicate or flood check is made, so posting the same text twice stores two comments;
        // WordPress refuses a duplicate comment from the same author on the same post.
        int id = comments.stream().mapToInt(Comment::id).max().orElse(100) + 1;
        comments.add(new Comment(id, p.id, author, now(), text));
        return Resp.html(302, "").header("Location", link(p) + "#comment-" + id);
    }

    // ---------- HTML pages ----------

    private Resp homePage() {
        List<Post> terms = newestFirst(posts.values().stream().filter(p -> p.term != null));
        String today = LocalDate.now(TZ).toString().substring(5);
        Post term = terms.stream().filter(p -> p.date.substring(5, 10).compareTo(today) <= 0).max(Comparator.comparing((Post p) -> p.date.substring(5, 10)))
                .orElse(terms.stream().max(Comparator.comparing((Post p) -> p.date.substring(5, 10))).orElse(null));
        StringBuilder b = head(name).append("<body class=\"home\"><header class=\"site-header\"><a href=\"").append(home).append("/\">").append(esc(name)).append("</a></header>\n");
        if (term != null) {
            b.append("<div id=\"dameiti-custom-text-5\" class=\"widget widget_custom_text mobile-solar-widget\"><a class=\"solar-widget-card\" href=\"").append(link(term))
                    .append("\"><span class=\"solar-title-main\">时令与养生</span><span class=\"solar-term-name\">").append(term.term)
                    .append("</span><div class=\"custom-text\">").append(esc(excerpt(term, 200))).append("</div></a></div>\n");
        }
        b.append("<main class=\"latest\">\n");
        newestFirst(posts.values().stream().filter(p -> p.type.equals("post"))).stream().limit(12).forEach(p -> card(b, p).append("\n"));
        String apk = (String) update.get("download_url");
        return Resp.html(200, b.append("</main>\n<footer><a class=\"app-download\" href=\"").append(apk).append("\">下载").append(update.get("app_name"))
                .append(" App ").append(update.get("latest_version")).append("</a></footer>\n</body></html>").toString());
    }

    private Resp categoryPage(int id) {
        Cat c = cats.stream().filter(x -> x.id() == id).findFirst().orElse(null);
        if (c == null) return notFound();
        List<Post> list = newestFirst(posts.values().stream().filter(p -> p.type.equals("post") && inCategory(p, id)));
        StringBuilder b = head(c.name() + " - " + name).append("<body class=\"archive category-").append(id).append("\">\n<section class=\"archive-intro-hero\">");
        if (!c.img().isEmpty()) b.append("<img src=\"").append(upload(c.img())).append("\" alt=\"\">");
        b.append("<h1 class=\"archive-title\">").append(esc(c.name())).append("</h1><p class=\"archive-intro-desc\">")
                .append(esc(c.desc().isEmpty() ? c.name() + "栏目文章" : c.desc())).append("</p></section>\n<section class=\"archive-featured-showcase\">\n");
        list.stream().sorted(Comparator.comparingInt((Post p) -> -p.views)).limit(3).forEach(p -> b.append("<article class=\"archive-featured-card\"><a href=\"").append(link(p))
                .append("\">").append(img(p).isEmpty() ? "" : "<img src=\"" + sized(img(p), "380x220") + "\" alt=\"\">").append("</a><h3 class=\"card-title\">").append(esc(p.title))
                .append("</h3><p class=\"card-excerpt\">").append(esc(excerpt(p, 60))).append("</p><span class=\"card-date\">").append(p.date, 0, 10)
                .append("</span><span class=\"card-views\">").append(p.views).append(" 阅读</span></article>\n"));
        b.append("</section>\n<main class=\"archive-list\">\n");
        list.forEach(p -> card(b, p).append("\n"));
        return Resp.html(200, b.append("</main>\n</body></html>").toString());
    }

    private Resp postPage(int id) {
        Post p = posts.get(id);
        if (p == null) return notFound();
        List<Comment> cs = commentsOf(id);
        StringBuilder b = head(p.title + " - " + name).append("<body class=\"single\">\n<article id=\"post-").append(id).append("\" class=\"post-").append(id).append(" type-").append(p.type)
                .append("\"><header><h1 class=\"entry-title\">").append(esc(p.title)).append("</h1><div class=\"entry-meta\"><span class=\"meta-editor\">编辑：").append(esc(p.author))
                .append("</span> <span class=\"meta-date\">").append(p.date, 0, 10).append("</span> <span class=\"meta-views\">阅读：").append(p.views)
                .append("</span> <span class=\"meta-comments\">评论：").append(cs.size()).append("</span></div><span class=\"entry-views\">").append(p.views)
                .append(" <em>阅读</em></span> <span class=\"meta-likes\">👍 ").append(p.likes).append(" 赞</span></header>\n");
        if (!img(p).isEmpty()) b.append("<figure class=\"single-featured-image\"><img src=\"").append(sized(img(p), "608x350")).append("\" alt=\"\"></figure>\n");
        b.append("<div class=\"entry-content\">").append(p.content).append("</div>\n<section class=\"comments\"><h3>评论（").append(cs.size()).append("）</h3><ol>");
        cs.forEach(c -> b.append("<li id=\"comment-").append(c.id()).append("\"><cite>").append(esc(c.author())).append("</cite> <time>").append(c.date(), 0, 10)
                .append("</time><p>").append(esc(c.content())).append("</p></li>"));
        return Resp.html(200, b.append("</ol></section>\n</article>\n</body></html>").toString());
    }

    /** A list card: the two thumbnail markups the app harvests, title, views and likes. */
    private StringBuilder card(StringBuilder b, Post p) {
        String link = link(p), t = img(p).isEmpty() ? "" : sized(img(p), "300x200");
        b.append("<article id=\"post-").append(p.id).append("\" class=\"post-card\"><a href=\"").append(link).append("\" data-url=\"").append(link).append("\" data-img=\"").append(t)
                .append("\"><div class=\"thumbnail-wrap\"><img src=\"").append(t).append("\" alt=\"\"></div></a><h2 class=\"card-title\"><a href=\"").append(link).append("\">")
                .append(esc(p.title)).append("</a></h2><div class=\"card-meta\"><span class=\"card-date\">").append(p.date, 0, 10).append("</span> <span>阅读：").append(p.views)
                .append("</span> <span class=\"card-likes\">").append(p.likes).append(" 赞</span></div></article>");
        return b;
    }

    private StringBuilder head(String title) {
        return new StringBuilder("<!DOCTYPE html>\n<html lang=\"zh-CN\"><head><meta charset=\"UTF-8\"><title>").append(esc(title))
                .append("</title>\n<script>window.MINDU_APP_VERSION_INFO = ").append(Json.write(update)).append(";</script>\n</head>\n");
    }

    private Resp notFound() { return Resp.html(404, head("页面未找到 - " + name).append("<body class=\"error404\"><h1>页面未找到</h1></body></html>").toString()); }

    // ---------- test control ----------

    private Resp control(Req q) throws IOException {
        switch (q.path()) {
            case "/__stub/posts": {
                Post p = new Post();
                p.id = posts.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
                p.date = now();
                p.title = q.get("title", "新文章 " + p.id);
                p.content = q.get("content", "<p>" + p.title + "</p>");
                p.cats = new ArrayList<>(ids(q.get("categories", "101")));
                p.sticky = "true".equals(q.get("sticky"));
                p.author = editor;
                p.img = q.get("img", p.date.substring(0, 7).replace('-', '/') + "/post-" + p.id + ".jpg");
                posts.put(p.id, p);
                return Resp.json(200, obj("id", p.id, "link", link(p)));
            }
            case "/__stub/delete":
                return posts.remove(q.num("id", 0)) != null ? Resp.json(200, obj("deleted", q.num("id", 0))) : Resp.json(404, obj("deleted", false));
            case "/__stub/reset":
                load();
                return Resp.json(200, obj("reset", true, "posts", posts.size()));
            default:
                return Resp.json(404, obj("error", "unknown control route"));
        }
    }

    // ---------- helpers ----------

    private static Set<Integer> ids(String csv) {
        return Arrays.stream(csv.split(",")).map(String::trim).filter(s -> s.matches("\\d+")).map(Integer::valueOf).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static List<Post> newestFirst(Stream<Post> s) {
        return s.sorted(Comparator.comparing((Post p) -> p.date).thenComparingInt(p -> p.id).reversed()).collect(Collectors.toList());
    }

    /** Category archives include child categories, as WordPress does. */
    private boolean inCategory(Post p, int cat) {
        return p.cats.stream().anyMatch(c -> c == cat || cats.stream().anyMatch(x -> x.id() == c && x.parent() == cat));
    }

    private long count(int cat) { return posts.values().stream().filter(p -> p.cats.contains(cat)).count(); }

    private List<Comment> commentsOf(int post) { return comments.stream().filter(c -> c.post() == post).collect(Collectors.toList()); }

    private String link(Post p) { return home + (p.type.equals("page") ? "/?page_id=" : "/?p=") + p.id; }

    private String upload(String rel) { return home + "/wp-content/uploads/" + rel; }

    private String img(Post p) { return p.img == null || p.img.isEmpty() ? "" : upload(p.img); }

    private static int mediaId(Post p) { return 100000 + p.id; }

    static String sized(String url, String size) { return url.replaceFirst("(\\.\\w+)$", "-" + size + "$1"); }

    static String plain(String html) { return html.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim(); }

    private static String excerpt(Post p, int max) {
        String t = plain(p.content.replaceFirst("^<p[^>]*text-align:center[^>]*>.*?</p>", ""));
        return t.length() <= max ? t : t.substring(0, max) + "…";
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    private static String now() { return LocalDateTime.now(TZ).withNano(0).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME); }

    private static String gmt(String local) { return LocalDateTime.parse(local).atZone(TZ).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME); }
}
