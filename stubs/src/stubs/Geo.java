// Stand-in: the outside map and weather services. Open-Meteo forecast and elevation, itboy and meizu
// weather answer values computed from the coordinates (a city code is looked up in the gazetteer);
// OSRM answers a straight-line route with haversine distance at walking speed; Nominatim and Photon
// match names in stubs/data/gazetteer.json (reverse: nearest entry); tile hosts answer solid PNGs.
package stubs;

import static stubs.Json.obj;

import java.awt.Color;
import java.io.IOException;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import stubs.StubServer.Req;
import stubs.StubServer.Resp;

final class Geo {
    private static final int[] WMO = {0, 1, 2, 3, 45, 61, 63, 80, 95};
    private static final String[] TEXT = {"晴", "晴", "多云", "阴", "雾", "小雨", "中雨", "阵雨", "雷阵雨"};
    private static final double WALK_MPS = 1.4;
    private static volatile List<Map<String, Object>> places = List.of();

    private Geo() {}

    @SuppressWarnings("unchecked")
    static void load() throws IOException {
        places = ((List<Object>) StubServer.readJson("gazetteer.json")).stream().map(o -> (Map<String, Object>) o).collect(Collectors.toList());
    }

    static Resp handle(Req q) {
        String h = q.host(), p = q.path();
        if (h.endsWith(".is.autonavi.com") || h.endsWith(".basemaps.cartocdn.com") || h.equals("tile.openstreetmap.org")) return tile(q);
        switch (h) {
            case "api.open-meteo.com":
                if (p.equals("/v1/forecast")) return forecast(q);
                if (p.equals("/v1/elevation")) return elevation(q);
                break;
            case "t.weather.itboy.net":
                if (p.startsWith("/api/weather/city/")) return itboy(p.substring(18));
                break;
            case "aider.meizu.com":
                if (p.equals("/app/weather/listWeather")) return meizu(q.get("cityIds", ""));
                break;
            case "routing.openstreetmap.de":
            case "router.project-osrm.org":
                return route(q);
            case "nominatim.openstreetmap.org":
                // match clamps limit into 1..50, whereas Nominatim caps limit at 40, so this
                // search can return more entries than Nominatim would.
                if (p.startsWith("/search")) return Resp.json(200, match(q.get("q", ""), Double.NaN, Double.NaN, q.num("limit", 10)).stream().map(Geo::nominatim).collect(Collectors.toList()));
                if (p.startsWith("/reverse")) return reverse(q);
                break;
            case "photon.komoot.io":
                if (p.startsWith("/api")) return photon(q);
                break;
            default:
        }
        return Resp.text(404, "text/plain", "Not Found");
    }

    // ---------- weather ----------

    /** Elevation: inverse-distance weighting of the gazetteer's elevations. */
    static double elevationAt(double lat, double lon) {
        double sw = 0, s = 0;
        for (Map<String, Object> pl : places) {
            double d = haversine(lat, lon, num(pl, "lat"), num(pl, "lon")) / 1000, w = 1 / (d * d + 0.25);
            sw += w;
            s += w * num(pl, "ele");
        }
        return sw == 0 ? 0 : Math.round(s / sw);
    }

    static double temperature(double lat, double lon) {
        return Math.round((30 - 0.45 * Math.max(0, Math.abs(lat) - 12) - 0.0065 * elevationAt(lat, lon) + 1.2 * Math.sin(Math.toRadians(lon * 7))) * 10) / 10.0;
    }

    static int codeIndex(double lat, double lon, int day) { return Math.floorMod((long) Math.floor(lat * 10) + (long) Math.floor(lon * 10) + day, WMO.length); }

    static double pressure(double lat, double lon) { return Math.round((1013 + 8 * Math.cos(Math.toRadians(lat * 3)) - 2 * Math.sin(Math.toRadians(lon))) * 10) / 10.0; }

    static int humidity(double lat, double lon) { return 55 + (int) (30 * Math.abs(Math.sin(lat + lon))); }

    private static Resp forecast(Req q) {
        double lat = q.dbl("latitude"), lon = q.dbl("longitude");
        if (Double.isNaN(lat) || Double.isNaN(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180) return meteoError("Latitude and longitude must be valid coordinates");
        String tz = q.get("timezone", "GMT");
        ZoneId zone;
        try {
            // timezone=auto is resolved from a rough box: Asia/Shanghai inside it, else a
            // whole-hour Etc/GMT zone from longitude / 15 with the POSIX sign inversion, so 150°E
            // gives Etc/GMT-10. Open-Meteo instead looks up the real zone at the coordinates.
            zone = tz.equals("auto") ? (lat > 18 && lat < 54 && lon > 73 && lon < 135 ? ZoneId.of("Asia/Shanghai") : ZoneId.of("Etc/GMT" + (Math.round(lon / 15) > 0 ? "-" : "+") + Math.abs(Math.round(lon / 15))))
                    : ZoneId.of(tz);
        } catch (DateTimeException e) {
            return meteoError("Invalid timezone");
        }
        ZonedDateTime now = ZonedDateTime.now(zone);
        Map<String, Object> units = obj("time", "iso8601", "interval", "seconds"), cur = obj("time", now.withMinute(now.getMinute() / 15 * 15).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")), "interval", 900);
        for (String v : q.get("current", "").split(",")) {
            if (v.isEmpty()) continue;
            switch (v) {
                case "temperature_2m" -> { cur.put(v, temperature(lat, lon)); units.put(v, "°C"); }
                case "weather_code" -> { cur.put(v, WMO[codeIndex(lat, lon, 0)]); units.put(v, "wmo code"); }
                case "pressure_msl" -> { cur.put(v, pressure(lat, lon)); units.put(v, "hPa"); }
                case "relative_humidity_2m" -> { cur.put(v, humidity(lat, lon)); units.put(v, "%"); }
                default -> { return meteoError("Cannot initialize WeatherVariable from invalid String value " + v); }
            }
        }
        int offset = now.getOffset().getTotalSeconds();
        return Resp.json(200, obj("latitude", round4(lat), "longitude", round4(lon), "generationtime_ms", 0.05, "utc_offset_seconds", offset, "timezone", zone.getId(),
                "timezone_abbreviation", offset == 0 ? "GMT" : "GMT" + (offset > 0 ? "+" : "-") + Math.abs(offset / 3600), "elevation", elevationAt(lat, lon),
                "current_units", units, "current", cur));
    }

    private static Resp elevation(Req q) {
        String[] la = q.get("latitude", "").split(","), lo = q.get("longitude", "").split(",");
        if (la.length != lo.length || la[0].isEmpty()) return meteoError("Parameter 'latitude' and 'longitude' must have the same number of elements");
        try {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < la.length; i++) out.add(elevationAt(Double.parseDouble(la[i]), Double.parseDouble(lo[i])));
            return Resp.json(200, obj("elevation", out));
        } catch (NumberFormatException e) {
            return meteoError("Latitude and longitude must be numbers");
        }
    }

    private static Resp meteoError(String reason) { return Resp.json(400, obj("error", true, "reason", reason)); }

    private static Map<String, Object> byCode(String code) {
        return places.stream().filter(p -> code.trim().equals(p.get("code"))).findFirst().orElse(null);
    }

    private static Resp itboy(String code) {
        Map<String, Object> pl = byCode(code);
        if (pl == null) return Resp.json(404, obj("message", "Request resource not found.", "status", 404));
        double lat = num(pl, "lat"), lon = num(pl, "lon"), t = temperature(lat, lon);
        LocalDateTime now = LocalDateTime.now(Site.TZ);
        List<Object> days = new ArrayList<>();
        for (int d = 0; d < 3; d++) {
            LocalDate day = now.toLocalDate().plusDays(d);
            days.add(obj("date", String.format("%02d", day.getDayOfMonth()), "high", "高温 " + Math.round(t + 4 - d) + "℃", "low", "低温 " + Math.round(t - 4 - d) + "℃",
                    "ymd", day.toString(), "week", "星期" + "一二三四五六日".charAt(day.getDayOfWeek().getValue() - 1), "fx", "东北风", "fl", "2级",
                    "type", TEXT[codeIndex(lat, lon, d)], "notice", "出门看天，注意冷暖"));
        }
        return Resp.json(200, obj("message", "success", "status", 200, "date", now.toLocalDate().toString().replace("-", ""), "time", now.withNano(0).toString().replace('T', ' '),
                "cityInfo", obj("city", pl.get("name"), "citykey", code, "parent", "福建", "updateTime", String.format("%02d:00", now.getHour())),
                "data", obj("shidu", humidity(lat, lon) + "%", "quality", "优", "wendu", String.valueOf(t), "ganmao", "各类人群可自由活动", "forecast", days)));
    }

    private static Resp meizu(String ids) {
        List<Object> values = new ArrayList<>();
        String time = LocalDateTime.now(Site.TZ).withNano(0).toString().replace('T', ' ');
        for (String code : ids.split(",")) {
            Map<String, Object> pl = byCode(code);
            if (pl == null) continue;
            double lat = num(pl, "lat"), lon = num(pl, "lon");
            values.add(obj("city", pl.get("name"), "cityid", Long.parseLong(code.trim()), "provinceName", "福建", "realtime",
                    obj("temp", String.valueOf(Math.round(temperature(lat, lon))), "weather", TEXT[codeIndex(lat, lon, 0)], "sD", String.valueOf(humidity(lat, lon)),
                            "wD", "东北风", "wS", "2级", "time", time, "img", String.valueOf(codeIndex(lat, lon, 0)))));
        }
        return Resp.json(200, obj("code", "200", "message", "", "redirect", "", "value", values));
    }

    // ---------- routing ----------

    private static final Pattern ROUTE = Pattern.compile("(?:/routed-\\w+)?/route/v1/\\w+/([-\\d.]+,[-\\d.]+(?:;[-\\d.]+,[-\\d.]+)+)");

    /** OSRM: a straight line through the waypoints, haversine distance, walking-speed duration. */
    private static Resp route(Req q) {
        Matcher m = ROUTE.matcher(q.path());
        if (!m.matches()) return Resp.json(400, obj("code", "InvalidUrl", "message", "URL string malformed close to position 1"));
        List<double[]> pts = new ArrayList<>();
        for (String pair : m.group(1).split(";")) {
            String[] ll = pair.split(",");
            double lon = Double.parseDouble(ll[0]), lat = Double.parseDouble(ll[1]);
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180) return Resp.json(400, obj("code", "InvalidValue", "message", "Invalid coordinate value."));
            pts.add(new double[]{lon, lat});
        }
        List<Object> legs = new ArrayList<>(), line = new ArrayList<>(), waypoints = new ArrayList<>();
        double total = 0;
        for (int i = 0; i < pts.size(); i++) {
            double[] a = pts.get(i);
            waypoints.add(obj("hint", "", "distance", 0, "name", "", "location", List.of(a[0], a[1])));
            if (i == pts.size() - 1) { line.add(List.of(a[0], a[1])); break; }
            double[] b = pts.get(i + 1);
            double d = Math.round(haversine(a[1], a[0], b[1], b[0]) * 10) / 10.0;
            int steps = (int) Math.max(1, Math.min(30, d / 200));
            for (int s = 0; s < steps; s++) line.add(List.of(round6(a[0] + (b[0] - a[0]) * s / steps), round6(a[1] + (b[1] - a[1]) * s / steps)));
            legs.add(obj("steps", List.of(), "summary", "", "weight", round1(d / WALK_MPS), "duration", round1(d / WALK_MPS), "distance", d));
            total += d;
        }
        Map<String, Object> r = obj("legs", legs, "weight_name", "duration", "weight", round1(total / WALK_MPS), "duration", round1(total / WALK_MPS), "distance", round1(total));
        // The geometries and steps options are ignored: geometry is always a GeoJSON LineString
        // and steps is always empty. OSRM defaults to an encoded polyline and fills steps when
        // steps=true is requested.
        if (!"false".equals(q.get("overview"))) r.put("geometry", obj("type", "LineString", "coordinates", line));
        return Resp.json(200, obj("code", "Ok", "routes", List.of(r), "waypoints", waypoints));
    }

    // ---------- geocoding ----------

    /** Gazetteer entries matching every word (in name or address), at least one in the name. */
    private static List<Map<String, Object>> match(String query, double nearLat, double nearLon, int limit) {
        String[] words = query.trim().split("[\\s,，]+");
        return places.stream().filter(pl -> {
            String n = (String) pl.get("name"), all = display(pl);
            return !query.isBlank() && Arrays.stream(words).allMatch(w -> all.contains(w) || w.contains(n))
                    && Arrays.stream(words).anyMatch(w -> n.contains(w) || w.contains(n));
        }).sorted(Comparator.comparingDouble(pl -> Double.isNaN(nearLat) ? 0 : haversine(nearLat, nearLon, num(pl, "lat"), num(pl, "lon"))))
                .limit(Math.max(1, Math.min(50, limit))).collect(Collectors.toList());
    }

    private static String display(Map<String, Object> pl) {
        return Stream.of("name", "road", "suburb", "county", "city").map(k -> (String) pl.get(k)).filter(Objects::nonNull).distinct().collect(Collectors.joining(", ")) + ", 福建省, 中国";
    }

    private static Map<String, Object> nominatim(Map<String, Object> pl) {
        Map<String, Object> addr = obj(String.valueOf(pl.get("type")), pl.get("name"), "road", pl.get("road"), "suburb", pl.get("suburb"), "county", pl.get("county"),
                "city", pl.get("city"), "state", "福建省", "country", "中国", "country_code", "cn");
        return obj("place_id", 1000 + places.indexOf(pl), "licence", "Data © OpenStreetMap contributors, ODbL 1.0. http://osm.org/copyright", "osm_type", "node",
                "lat", String.format(Locale.US, "%.7f", num(pl, "lat")), "lon", String.format(Locale.US, "%.7f", num(pl, "lon")), "category", pl.get("type"), "type", pl.get("type"),
                "place_rank", 30, "importance", 0.5, "addresstype", pl.get("type"), "name", pl.get("name"), "display_name", display(pl), "address", addr);
    }

    private static Resp reverse(Req q) {
        double lat = q.dbl("lat"), lon = q.dbl("lon");
        if (Double.isNaN(lat) || Double.isNaN(lon) || places.isEmpty()) return Resp.json(400, obj("error", obj("code", 400, "message", "Parameter 'lat' and 'lon' required")));
        return Resp.json(200, nominatim(places.stream().min(Comparator.comparingDouble(pl -> haversine(lat, lon, num(pl, "lat"), num(pl, "lon")))).get()));
    }

    private static Resp photon(Req q) {
        List<Object> features = match(q.get("q", ""), q.dbl("lat"), q.dbl("lon"), q.num("limit", 15)).stream().map(pl -> obj("type", "Feature",
                "geometry", obj("type", "Point", "coordinates", List.of(num(pl, "lon"), num(pl, "lat"))),
                "properties", obj("osm_id", 1000 + places.indexOf(pl), "osm_type", "N", "name", pl.get("name"), "street", pl.get("road"), "district", pl.get("suburb"),
                        "county", pl.get("county"), "city", pl.get("city"), "state", "福建省", "country", "中国", "countrycode", "CN", "type", pl.get("type")))).collect(Collectors.toList());
        return Resp.json(200, obj("type", "FeatureCollection", "features", features));
    }

    // ---------- tiles ----------

    private static final Pattern XYZ = Pattern.compile("/(?:rastertiles/\\w+/)?(\\d+)/(\\d+)/(\\d+)(@2x)?\\.png");

    private static Resp tile(Req q) {
        int z, x, y;
        boolean big;
        Matcher m = XYZ.matcher(q.path());
        if (m.matches()) { z = Integer.parseInt(m.group(1)); x = Integer.parseInt(m.group(2)); y = Integer.parseInt(m.group(3)); big = m.group(4) != null; }
        else if (q.path().equals("/appmaptile")) { z = q.num("z", -1); x = q.num("x", -1); y = q.num("y", -1); big = q.num("scale", 1) == 2; }
        else return Resp.text(404, "text/plain", "Not Found");
        if (z < 0 || z > 20 || x < 0 || y < 0 || x >= 1 << z || y >= 1 << z) return Resp.text(404, "text/plain", "Tile not found");
        Color land = q.host().contains("autonavi") ? new Color(0xF5F3EE) : q.host().contains("cartocdn") ? new Color(0xF8F4F0) : new Color(0xF2EFE9);
        return new Resp(200, "image/png", StubServer.solidImage(big ? 512 : 256, big ? 512 : 256, land, "png"), new LinkedHashMap<>());
    }

    // ---------- helpers ----------

    static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static double num(Map<String, Object> m, String k) { return ((Number) m.get(k)).doubleValue(); }

    private static double round1(double v) { return Math.round(v * 10) / 10.0; }

    private static double round4(double v) { return Math.round(v * 10000) / 10000.0; }

    private static double round6(double v) { return Math.round(v * 1e6) / 1e6; }
}
