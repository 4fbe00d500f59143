/*
 * Converts ImageCut objects to and from JSON in two formats. writeImageCutJson and
 * readImageCutJson are a matched pair for the stored form, in which each source URL becomes an
 * object holding the URL, its brief intro and its completion flag, and the show time is kept as
 * epoch milliseconds. Json2ImageCut reads a different downloaded format, made of entries with an
 * image array and an information object, and builds new cuts whose sources all start as not
 * complete. None of the methods throws JSONException; each one catches it and prints the stack
 * trace.
 */
package veldanor.net.cut.util;

import veldanor.net.cut.ImageCut;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Description Json转化解析类
 */


public class ImageCutJsonHelper {

    /**
     * Returned by writeImageCutJson on failure; SharedPreferencesHelper compares against it to
     * skip storing a cut.
     */
    public static final String INVALID = "JSONException";

    // 制表
    public static final String IMAGE_CUT_SET = "IMAGE_CUT_SET";
    // json 与 ImageCut 中变量的一一对应
    private static final String COVER = "cover";
    /**
     * Key names shared by the writer and the reader; renaming one means values already stored
     * under the old name can no longer be read.
     */
    private static final String COVER_COMPLETE = "cover_complete";
    private static final String MARK = "mark";
    private static final String COMMENT_CONTENT = "comment_content";
    private static final String SOURCE_URLS = "source_urls";
    private static final String URL = "url";
    private static final String BRIEF_INTRO = "brief_intro";
    private static final String COMPLETE = "complete";
    private static final String ALL_DOWNLOADED = "all_downloaded";
    private static final String HAS_FINISHED = "has_finished";
    private static final String PREVIOUS_SHOW_TIME = "previous_show_time";
    private static final String PREVIOUS_READ_POS = "previous_read_pos";

    /**
     * 把 ImageCut 的内容转化成 Json 字符串
     *
     * @return Json 字符串，出错时返回 INVALID
     */
    public static String writeImageCutJson(ImageCut imageCut) {
        JSONStringer jsonStringer = new JSONStringer();
        String result = "";
        try {
            jsonStringer.object();
            {
                jsonStringer.key(COVER).value(imageCut.cover);
                jsonStringer.key(COVER_COMPLETE).value(imageCut.coverDownloaded);
                jsonStringer.key(MARK).value(imageCut.mark);
                jsonStringer.key(COMMENT_CONTENT).value(imageCut.comments);

                jsonStringer.key(SOURCE_URLS);
                jsonStringer.array();
                {
                    // Each entry of sourceUrls produces one object, and its intro is looked up in
                    // briefIntro by the same URL.
                    for (Map.Entry<String, Boolean> next : imageCut.sourceUrls.entrySet()) {
                        jsonStringer.object();
                        {
                            jsonStringer.key(URL).value(next.getKey());
                            jsonStringer.key(BRIEF_INTRO).value(imageCut.briefIntro.get(next.getKey()));
                            jsonStringer.key(COMPLETE).value(next.getValue());
                        }
                        jsonStringer.endObject();
                    }
                }
                jsonStringer.endArray();

                jsonStringer.key(ALL_DOWNLOADED).value(imageCut.allDownloaded);

                jsonStringer.key(HAS_FINISHED).value(imageCut.hasFinished);

                // The date is stored as epoch milliseconds. For example, a time 1000 ms after the
                // epoch is written as 1000, and readImageCutJson rebuilds it with new Date(long).
                jsonStringer.key(PREVIOUS_SHOW_TIME).value(imageCut.preShowTime.getTime());
                jsonStringer.key(PREVIOUS_READ_POS).value(imageCut.preReadPos);
            }
            jsonStringer.endObject();
            result = jsonStringer.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            // Any error while building discards the partial text and returns the INVALID marker
            // instead.
            result = INVALID;
        }

        return result;
    }

    /**
     * 当从 SharedPreferences 取出 ImageCut 对象的属性值时使用
     */
    public static ImageCut readImageCutJson(String name, String jsonStr) {
        // The cut is created before parsing, so on a JSONException the method still returns it,
        // with only the fields read before the failing key filled in; no error reaches the caller.
        ImageCut imageCut = new ImageCut();
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            // name comes from the caller, which passes the SharedPreferences key, not from the
            // JSON.
            imageCut.name = name;
            imageCut.cover = jsonObj.getString(COVER);
            imageCut.coverDownloaded = jsonObj.getBoolean(COVER_COMPLETE);
            imageCut.mark = jsonObj.getString(MARK);
            imageCut.comments = jsonObj.getString(COMMENT_CONTENT);

            JSONArray sourceUrlsArray = jsonObj.getJSONArray(SOURCE_URLS);
            for (int i = 0; i < sourceUrlsArray.length(); i++) {
                JSONObject item = sourceUrlsArray.getJSONObject(i);
                String url = item.getString(URL);
                boolean isComplete = item.getBoolean(COMPLETE);
                // All three keys are required for each item; a missing one ends parsing at that
                // item.
                String briefIntro = item.getString(BRIEF_INTRO);

                imageCut.sourceUrls.put(url, isComplete);
                imageCut.briefIntro.put(url, briefIntro);
            }

            imageCut.allDownloaded = jsonObj.getBoolean(ALL_DOWNLOADED);

            imageCut.hasFinished = jsonObj.getBoolean(HAS_FINISHED);

            imageCut.preShowTime = new Date(jsonObj.getLong(PREVIOUS_SHOW_TIME));
            imageCut.preReadPos = jsonObj.getInt(PREVIOUS_READ_POS);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return imageCut;
    }

    /**
     * 把 Json 字符转化成 ImageCut 对象
     *
     * @param jsonStrs 字符串
     * @return List<ImageCut>
     */
    public static List<ImageCut> Json2ImageCut(String jsonStrs) {
        List<ImageCut> imageCutList = new ArrayList<>();
        try {
            // Each element must hold an image array and an information object containing
            // movie_name, introduce and score.
            JSONArray allArray = new JSONArray(jsonStrs);
            for (int i = 0; i < allArray.length(); i++) {
                ImageCut imageCut = new ImageCut();

                JSONObject jsonObject = allArray.getJSONObject(i);
                JSONArray sourcesArray = jsonObject.getJSONArray("image");
                // jsonObject is reused for the information object only after the image array has
                // been taken from the outer object.
                jsonObject = jsonObject.getJSONObject("information");

                imageCut.name = jsonObject.getString("movie_name");
                imageCut.comments = jsonObject.getString("introduce");
                imageCut.mark = jsonObject.getString("score");

                for (int j = 0; j < sourcesArray.length(); j++) {
                    // Index 0 of image is skipped, index 1 gives the cover, and the rest become
                    // sources. For a four-item array, item 1 is the cover, and items 2 and 3
                    // become two sources, each marked false.
                    if (j == 0) {
                        continue;
                    }

                    if (1 == j) {
                        imageCut.cover = sourcesArray.getJSONObject(1).getString("image_url");
                    } else {
                        JSONObject item = sourcesArray.getJSONObject(j);
                        imageCut.sourceUrls.put(item.getString("image_url"), false);
                        imageCut.briefIntro.put(item.getString("image_url"), item.getString("image_comment"));
                    }
                }

                // On a JSONException the loop stops, and the list holds only the cuts completed
                // before the failing element.
                imageCutList.add(imageCut);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return imageCutList;
    }
}
