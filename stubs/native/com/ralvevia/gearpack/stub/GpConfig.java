// Stand-in for the config core of the native gearpack library (not in the repository): variables,
// dictionaries and data sources, locale texts, expressions, and the pages and popups read from the
// UI files under ConfigSetPath. Reached through ShadowGpJNIInterface.
package com.ralvevia.gearpack.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * UI files: main.xml holds the pages (the root's element children), every other file one popup (its
 * root element). Elements are gears, named by their type; attributes are the gear's properties;
 * nested elements are the children, except &lt;action name="..."&gt; elements, whose
 * &lt;command name="..." .../&gt; elements are the action's commands with their parameters (a command
 * with a parameter called "name", such as start_action, is written &lt;command command="..." name="..."/&gt;).
 * Paths: "page|i" and "popup|id" for the roots, then "|n" per child.
 */
@DoNotInstrument
final class GpConfig {
    /** A plain value for each property the Java side requires and a UI file may leave out. */
    private static final String[][] DEFAULTS = {
        {"x", "0"}, {"y", "0"}, {"width", "0"}, {"height", "0"}, {"id", ""}, {"tag", ""}, {"spacer", "false"},
        {"visible", ""}, {"disabled", ""}, {"animation", ""}, {"cornerradius", ""},
        {"halign", "center"}, {"valign", "middle"}, {"fontbold", ""}, {"fontname", ""}, {"fontstyle", ""},
        {"fontsize", ""}, {"text", ""}, {"textcolor", ""}, {"textstroke", ""}, {"textstrokecolor", ""},
        {"textformat", ""}, {"texttype", ""}, {"btnup", ""}, {"imagefile", ""}, {"imagescale", ""},
        {"datasource", ""}, {"appearance", "list"}, {"order", "normal"}, {"gridrow", "-1"},
        {"pageindex", "0"}, {"pagesize", "0"}, {"scroll", "vertical"}, {"backkey", ""}, {"preload", "false"},
        {"datasearch", ""},
    };

    static String path = "";
    static int containerWidth;
    static int containerHeight;

    private static final Map<String, String> variables = new LinkedHashMap<>();
    private static final Map<String, List<Map<String, String>>> dictionaries = new LinkedHashMap<>();
    /** Per data source: {field, value, "true" for an exact match}. */
    private static final Map<String, String[]> searches = new HashMap<>();
    static String source = "";
    static int row = -1;
    static String pageIndex = "0";
    static String pageSize = "0";

    static String language = "";
    private static final Map<String, Map<String, String>> texts = new HashMap<>();
    static boolean localized;

    private static final List<Element> pages = new ArrayList<>();
    private static final Map<String, Element> popups = new LinkedHashMap<>();
    private static final Map<String, long[]> leaderboards = new HashMap<>();

    static synchronized void reset() {
        path = "";
        containerWidth = 0;
        containerHeight = 0;
        variables.clear();
        dictionaries.clear();
        searches.clear();
        resetDataSource();
        language = "";
        texts.clear();
        localized = false;
        pages.clear();
        popups.clear();
        leaderboards.clear();
    }

    // ---- expressions ----

    /** A variable's value, a field of the current data-source row, a locale text, or the value itself. */
    static synchronized String eval(String expr) {
        if (expr == null) {
            return "";
        }
        if (expr.startsWith("{")) {
            return statement(expr);
        }
        String value = variables.get(expr);
        if (value != null) {
            return plain(value);
        }
        Map<String, String> r = currentRow();
        if (r != null && r.containsKey(expr)) {
            return r.get(expr);
        }
        Map<String, String> t = texts.get(language);
        if (t != null && t.containsKey(expr)) {
            localized = true;
            return t.get(expr);
        }
        return expr;
    }

    /** Evaluates with a data-source row as the context, then restores the current one. */
    static synchronized String evalAt(String expr, String src, int r, String index, String size) {
        String[] saved = {source, pageIndex, pageSize};
        int savedRow = row;
        source = src == null ? "" : src;
        row = r;
        pageIndex = index;
        pageSize = size;
        try {
            return eval(expr);
        } finally {
            source = saved[0];
            pageIndex = saved[1];
            pageSize = saved[2];
            row = savedRow;
        }
    }

    /** ACTION_IF: {"statement":cond,"parameters":{"first","second","true","false"}} → the chosen action name. */
    private static String statement(String expr) {
        try {
            JSONObject o = new JSONObject(expr);
            JSONObject p = o.getJSONObject("parameters");
            String a = eval(p.optString("first"));
            String b = eval(p.optString("second"));
            int c;
            try {
                c = Double.compare(Double.parseDouble(a), Double.parseDouble(b));
            } catch (NumberFormatException e) {
                c = a.compareTo(b);
            }
            boolean result;
            switch (o.optString("statement").toLowerCase().replace("_", "")) {
                case "notequal": case "different": result = c != 0; break;
                case "greater": result = c > 0; break;
                case "greaterequal": result = c >= 0; break;
                case "less": result = c < 0; break;
                case "lessequal": result = c <= 0; break;
                default: result = c == 0;
            }
            return p.optString(result ? "true" : "false");
        } catch (JSONException e) {
            return expr;
        }
    }

    /** Numbers Java wrote with String.valueOf(double) in E notation come back as integers when whole. */
    static String plain(String v) {
        if (v.indexOf('E') > 0) {
            try {
                double d = Double.parseDouble(v);
                if (d == Math.rint(d) && Math.abs(d) < 1e18) {
                    return String.valueOf((long) d);
                }
            } catch (NumberFormatException e) {
                // not a number: kept as it is
            }
        }
        return v;
    }

    // ---- variables ----

    static synchronized String getVariable(String key) {
        String v = key == null ? null : variables.get(key);
        return v == null ? (key == null ? "" : key) : plain(v);
    }

    static synchronized void setVariable(String key, String value) {
        if (key != null) {
            variables.put(key, value == null ? "" : value);
        }
    }

    static synchronized boolean exists(String key) {
        return key != null && variables.containsKey(key);
    }

    static synchronized void removeVariable(String key) {
        variables.remove(key);
    }

    static synchronized void removeAllVariables() {
        variables.clear();
    }

    /** The name itself when it names a variable, or one in a namespace in use; "NOT_VARIABLE" otherwise. */
    static synchronized String variableName(String expr) {
        if (expr != null && !variables.containsKey(expr) && expr.indexOf('.') > 0) {
            String prefix = expr.substring(0, expr.indexOf('.') + 1);
            for (String name : variables.keySet()) {
                if (name.startsWith(prefix)) {
                    return expr;
                }
            }
        }
        return expr != null && variables.containsKey(expr) ? expr : "NOT_VARIABLE";
    }

    static synchronized List<String> variableNames() {
        return new ArrayList<>(variables.keySet());
    }

    /** {"key without prefix.": value, ...} for every variable under the prefix. */
    static synchronized String dump(String prefix) {
        JSONObject o = new JSONObject();
        for (Map.Entry<String, String> e : variables.entrySet()) {
            if (e.getKey().startsWith(prefix + ".")) {
                try {
                    o.put(e.getKey().substring(prefix.length() + 1), plain(e.getValue()));
                } catch (JSONException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
        return o.toString();
    }

    // ---- dictionaries and data sources ----

    static synchronized void addDictionary(String name) {
        dictionaries.put(name, new ArrayList<Map<String, String>>());
    }

    /** "name1^value1^name2^value2..." */
    static synchronized void addItem(String name, String item) {
        List<Map<String, String>> rows = dictionaries.get(name);
        if (rows == null) {
            rows = new ArrayList<>();
            dictionaries.put(name, rows);
        }
        Map<String, String> r = new LinkedHashMap<>();
        String[] parts = item == null ? new String[0] : item.split("\\^", -1);
        for (int i = 0; i + 1 < parts.length; i += 2) {
            r.put(parts[i], parts[i + 1]);
        }
        rows.add(r);
    }

    static synchronized void removeAllDictionaries() {
        dictionaries.clear();
        searches.clear();
    }

    static synchronized List<String> dictionaryNames() {
        return new ArrayList<>(dictionaries.keySet());
    }

    /** The rows of a dictionary that pass its search, if one is set. */
    static synchronized List<Map<String, String>> rows(String name) {
        List<Map<String, String>> all = dictionaries.get(name);
        List<Map<String, String>> out = new ArrayList<>();
        if (all == null) {
            return out;
        }
        String[] s = searches.get(name);
        for (Map<String, String> r : all) {
            String v = s == null ? null : r.get(s[0]);
            if (s == null || (v != null && (s[2].equals("true") ? v.equals(s[1])
                    : v.toLowerCase().contains(s[1].toLowerCase())))) {
                out.add(r);
            }
        }
        return out;
    }

    static synchronized String rowsJson(String name) {
        JSONArray a = new JSONArray();
        for (Map<String, String> r : rows(name)) {
            a.put(new JSONObject(r));
        }
        return a.toString();
    }

    /** An empty value clears the source's search. */
    static synchronized void search(String src, String field, String value, boolean exact) {
        if (value == null || value.isEmpty() || field == null) {
            searches.remove(src);
        } else {
            searches.put(src, new String[] {field, value, String.valueOf(exact)});
        }
    }

    static synchronized void resetSearches() {
        searches.clear();
    }

    static synchronized void resetDataSource() {
        source = "";
        row = -1;
        pageIndex = "0";
        pageSize = "0";
    }

    /** Rows on the current page of the current source (all rows when the page size is 0). */
    static synchronized int pageRowCount() {
        int n = rows(source).size();
        int size = toInt(pageSize);
        return size <= 0 ? n : Math.max(0, Math.min(size, n - toInt(pageIndex) * size));
    }

    private static Map<String, String> currentRow() {
        if (row < 0) {
            return null;
        }
        int size = toInt(pageSize);
        int index = (size > 0 ? toInt(pageIndex) * size : 0) + row;
        List<Map<String, String>> rows = rows(source);
        return index < rows.size() ? rows.get(index) : null;
    }

    static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- locale ----

    static synchronized void addText(String key, String code, String text) {
        Map<String, String> t = texts.get(code);
        if (t == null) {
            t = new HashMap<>();
            texts.put(code, t);
        }
        t.put(key, text);
    }

    static synchronized String text(String key, String code) {
        Map<String, String> t = texts.get(code);
        return t != null && t.containsKey(key) ? t.get(key) : (key == null ? "" : key);
    }

    static synchronized void resetTexts() {
        texts.clear();
        language = "";
    }

    // ---- leaderboards and rewards ----

    static synchronized void addLeaderboard(String type, String id, long max, long min) {
        leaderboards.put(id, new long[] {max, min});
    }

    /** Keeps the best score, within the board's bounds, as the variable "leaderboard.&lt;id&gt;". */
    static synchronized void updateRanking(String id, String score) {
        long[] bounds = leaderboards.get(id);
        long value;
        try {
            value = (long) Double.parseDouble(score);
        } catch (NumberFormatException | NullPointerException e) {
            return;
        }
        if (bounds != null) {
            value = Math.max(bounds[1], Math.min(bounds[0], value));
        }
        String key = "leaderboard." + id;
        String old = variables.get(key);
        if (old == null || toLong(plain(old)) < value) {
            variables.put(key, String.valueOf(value));
        }
    }

    /** Adds the count to the named variable (IAP rewards). */
    static synchronized void reward(String name, String count) {
        String old = variables.get(name);
        variables.put(name, String.valueOf((old == null ? 0 : toLong(plain(old))) + toLong(count)));
    }

    private static long toLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- pages and popups ----

    static synchronized void loadPages() {
        pages.clear();
        Element root = parse("main.xml");
        if (root != null) {
            pages.addAll(gears(root));
        }
    }

    /** Reads one popup file and returns its id (the "id" attribute, else the file name without extension). */
    static synchronized String loadPopup(String file) {
        Element root = parse(file);
        if (root == null) {
            return "";
        }
        String id = root.getAttribute("id");
        if (id.isEmpty()) {
            id = file.contains(".") ? file.substring(0, file.lastIndexOf('.')) : file;
        }
        popups.put(id, root);
        return id;
    }

    static synchronized int pageCount() {
        return pages.size();
    }

    static synchronized String popupIds() {
        return String.join(",", popups.keySet());
    }

    static synchronized int totalChildCount() {
        int n = 0;
        for (Element page : pages) {
            n += descendants(page);
        }
        return n;
    }

    private static int descendants(Element e) {
        int n = 0;
        for (Element c : gears(e)) {
            n += 1 + descendants(c);
        }
        return n;
    }

    /** The gear at a path as JSON; a root gear gets the container's size unless it gives its own. */
    static synchronized String gearJson(String path) {
        Element e = byPath(path);
        if (e == null) {
            return path != null && path.split("\\|", -1).length == 2 ? "" : "{}";
        }
        try {
            JSONObject o = new JSONObject();
            for (String[] d : DEFAULTS) {
                o.put(d[0], d[1]);
            }
            if (path.split("\\|").length == 2) {
                o.put("width", String.valueOf(containerWidth));
                o.put("height", String.valueOf(containerHeight));
            }
            o.put("type", e.getTagName());
            o.put("padding", sides("0"));
            o.put("margin", sides("0"));
            NamedNodeMap attributes = e.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node a = attributes.item(i);
                boolean box = a.getNodeName().equals("padding") || a.getNodeName().equals("margin");
                o.put(a.getNodeName(), box ? sides(a.getNodeValue()) : a.getNodeValue());
            }
            o.put("child", String.valueOf(gears(e).size()));
            o.put("path", path);
            return o.toString();
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static JSONObject sides(String v) throws JSONException {
        JSONObject o = new JSONObject();
        for (String side : new String[] {"left", "right", "top", "bottom"}) {
            o.put(side, v);
        }
        return o;
    }

    /** The commands of a gear's named action as {name, parameters JSON}, or null when there is no such action. */
    static synchronized List<String[]> action(String path, String name) {
        Element gear = byPath(path);
        if (gear == null) {
            return null;
        }
        for (Element a : children(gear)) {
            if (a.getTagName().equals("action") && a.getAttribute("name").equals(name)) {
                List<String[]> commands = new ArrayList<>();
                for (Element c : children(a)) {
                    JSONObject params = new JSONObject();
                    String by = c.hasAttribute("command") ? "command" : "name";
                    NamedNodeMap attributes = c.getAttributes();
                    for (int i = 0; i < attributes.getLength(); i++) {
                        Node p = attributes.item(i);
                        if (!p.getNodeName().equals(by)) {
                            try {
                                params.put(p.getNodeName(), p.getNodeValue());
                            } catch (JSONException ex) {
                                throw new IllegalStateException(ex);
                            }
                        }
                    }
                    commands.add(new String[] {c.getAttribute(by), params.toString()});
                }
                return commands;
            }
        }
        return null;
    }

    private static Element byPath(String path) {
        if (path == null) {
            return null;
        }
        String[] parts = path.split("\\|");
        try {
            Element e = parts.length < 2 ? null
                    : parts[0].equals("page") ? pages.get(Integer.parseInt(parts[1]))
                    : parts[0].equals("popup") ? popups.get(parts[1]) : null;
            for (int i = 2; i < parts.length && e != null; i++) {
                e = gears(e).get(Integer.parseInt(parts[i]));
            }
            return e;
        } catch (NumberFormatException | IndexOutOfBoundsException ex) {
            return null;
        }
    }

    private static List<Element> children(Element e) {
        List<Element> out = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                out.add((Element) n);
            }
        }
        return out;
    }

    private static List<Element> gears(Element e) {
        List<Element> out = children(e);
        out.removeIf(c -> c.getTagName().equals("action"));
        return out;
    }

    private static Element parse(String file) {
        File f = new File(path, file == null ? "" : file);
        if (!f.isFile()) {
            System.err.println("gearpack stand-in: no UI file " + f);
            return null;
        }
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
        } catch (Exception e) {
            System.err.println("gearpack stand-in: cannot read " + f + ": " + e);
            return null;
        }
    }
}
