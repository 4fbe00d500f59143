/*
 * Holds one film entry's cover, mark, name and short text, together with its download flags,
 * reading progress and the source URLs of its images. It is Serializable, and its natural order
 * runs by preShowTime, earliest first.
 */
package veldanor.net.cut;

import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 电影剪接片段类
 */
public class ImageCut implements Serializable, Comparable<ImageCut> {
    public String cover; //封面图片
    public String mark; //评分
    public String name; //名字
    public String comments; //简短介绍
    public boolean coverDownloaded = false; // 此剪接图片的封面是否下载成功
    public boolean allDownloaded = false; //此剪接图片所有图片是否下载成功
    public boolean hasFinished = false; //全部看完，默认false
    /**
     * Set when the object is built. setPreviousShowTime moves it forward, and compareTo reads it.
     */
    public Date preShowTime = new Date(); //上次查看此剪接图片的时间，默认为实例化的时间
    public int preReadPos = 0; //上次阅读的位置，默认为0
    /**
     * LinkedHashMap keeps the URLs in insertion order. A false value marks a URL not yet
     * downloaded, which ImageCutList.setAllDownloaded checks.
     */
    public Map<String, Boolean> sourceUrls = new LinkedHashMap<>(); //原始网址及其是否已下载
    public ArrayMap<String, String> briefIntro = new ArrayMap<>(); //简短介绍集合
    public ImageCut() {

    }

    /**
     * 单幅剪接图片
     * @param coverString 封面
     * @param markString 评分
     * @param nameString 名字
     */
    public ImageCut(String coverString, String markString, String nameString) {
        this();
        cover = coverString;
        mark = markString;
        name = nameString;
    }

    @Override
    public int compareTo(@NonNull ImageCut another) {
        // Sorts by last-shown time, earliest first. An entry shown at 10:00 compares as negative
        // against one shown at 11:00.
        return preShowTime.compareTo(another.preShowTime);
    }

    /**
     * 更新预览时间
     */
    public void setPreviousShowTime() {
        preShowTime = new Date();
    }

}
