/*
 * Persists ImageCut objects as JSON strings in the IMAGE_CUT_SET preferences file, one entry per
 * cut keyed by its name, and keeps the last refresh time in a separate RECORED_TIME file. Writes
 * go through ImageCutJsonHelper and skip any cut whose JSON comes back as INVALID; reads turn each
 * stored entry back into a cut. Writes use apply, so they are committed in the background while
 * the in-memory values change at once.
 */
package veldanor.net.cut.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;

import veldanor.net.cut.ImageCut;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

/**
 * Description SharedPreferences文件存取辅助类
 */

public class SharedPreferencesHelper {

    // 记录上次获取数据的时间
    private static final String RECORED_TIME = "RECORED_TIME";
    // 当前日期的键
    private static final String CURRENT_TIME = "current_time";

    /**
     * 存储到 SharedPreferences
     *
     * @param context
     * @param imageCut 新添加的 ImageCut 对象
     */
    public static void writeToSP(Context context, ImageCut imageCut) {
        SharedPreferences sp = context.getSharedPreferences(ImageCutJsonHelper.IMAGE_CUT_SET, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String jsonValue = ImageCutJsonHelper.writeImageCutJson(imageCut);
        // When the JSON conversion failed, any entry stored earlier under that name is kept, and
        // apply still runs with no changes.
        if (!Objects.equals(jsonValue, ImageCutJsonHelper.INVALID)) {
            // Keying by name means a second cut with the same name replaces the first.
            editor.putString(imageCut.name, jsonValue);
        }
        editor.apply();
    }

    /**
     * 从 SharedPreferences 中删除
     *
     * @param context 上下文
     * @param name    ImageCut 的 name
     */
    public static void removeFromSP(Context context, String name) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(ImageCutJsonHelper.IMAGE_CUT_SET, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Removing a name that is not present leaves the file unchanged.
        editor.remove(name);
        editor.apply();
    }

    /**
     * 将所有的列表保存下来
     * @param context 上下文
     * @param imageCutsMap 图片集合
     */
    public static void writeAllToSP(Context context, ArrayMap<String, ImageCut> imageCutsMap) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(ImageCutJsonHelper.IMAGE_CUT_SET, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // All cuts go into one editor and one apply, so they are saved as a single batch; keys
        // absent from the map stay in the file.
        for (ImageCut imageCut : imageCutsMap.values()) {
            String jsonValue = ImageCutJsonHelper.writeImageCutJson(imageCut);
            if (!jsonValue.equals(ImageCutJsonHelper.INVALID)) {
                editor.putString(imageCut.name, jsonValue);
            }
        }
        editor.apply();
    }

    /**
     * 从 SharedPreferences 中读取所有图片列表数据
     * @param context 上下文
     * @return 对应的列表
     */
    public static ArrayMap<String, ImageCut> readAllImageCutsFromSP(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(ImageCutJsonHelper.IMAGE_CUT_SET, Context.MODE_PRIVATE);
        // getAll returns every entry in IMAGE_CUT_SET, and each value is cast to String, so the
        // file must hold only the JSON strings written by this class.
        Map<String, ?> imageCutMap = sharedPreferences.getAll();
        ArrayMap<String, ImageCut> imageCutArrayMap = new ArrayMap<>();
        for (Map.Entry<String, ?> next : imageCutMap.entrySet()) {
            String key = next.getKey();
            String json = (String) next.getValue();
            ImageCut imageCut = ImageCutJsonHelper.readImageCutJson(key, json);
            // Entries are keyed by the name that readImageCutJson set from the preference key.
            imageCutArrayMap.put(imageCut.name, imageCut);
        }
        return imageCutArrayMap;
    }

    /**
     * 记录最近刷新的时间
     * @param context 上下文
     * @param date 时间
     */
    public static void writeDateToSP(Context context, Date date) {
        SharedPreferences sp = context.getSharedPreferences(RECORED_TIME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Stored as epoch milliseconds under one key, so each call overwrites the previous time.
        editor.putLong(CURRENT_TIME, date.getTime());
        editor.apply();
    }

    /**
     * 获取上次记录的刷新时间，如果一次都没有，返回 new Date(0)
     * @param context 上下文
     * @return 日期
     */
    public static Date getDateFromSP(Context context) {
        SharedPreferences sp = context.getSharedPreferences(RECORED_TIME, Context.MODE_PRIVATE);
        // With nothing recorded, the default 0 gives Date(0), the epoch, which is earlier than any
        // recorded time.
        long longMillis = sp.getLong(CURRENT_TIME, 0);
        return new Date(longMillis);
    }

}
