/*
 * Holds the settings for one kind of re-sent event log: its log adapter and path, cache size, data
 * type, scene code, upload listener, topic, minimum upload size, custom parameter, start-up flag
 * and delay. A config is normally made through the nested Builder, whose setters each return the
 * builder so calls can chain, and whose build() copies the collected values into a new
 * EventConfig. The Builder starts runOnAppStart at true, while an EventConfig created with new
 * starts it at false. All fields are public, so a built config can still be changed directly, and
 * the getters simply read them back.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import app.behavior.UploadListener;

import java.io.Serializable;

/**
 * des:补发事件参数配置
 */
public class EventConfig implements Serializable
{
    /**
     * Codes meant for the scene field; a Builder whose setScene is never called yields scene 0,
     * which matches none of these constants.
     */
    public static final int SCENE_BOOKSTORE_SHOW = 2;
    public static final int SCENE_COLLECT_APP = 3;
    public static final int SCENE_UC_EVENT = 4;
    public static final int SCENE_REALTIME_REPAIR = 5;
    public static final int SCENE_NOT_REALTIME_SHOWN = 6; // 非实时展示
    public static final int SCENE_NOT_REALTIME_CLICK = 7; // 非实时点击

    /**
     * Codes meant for the dataType field; their values 2, 3 and 5 equal the bookstore, collect-app
     * and realtime-repair scene codes, so the two fields can carry the same number for the same
     * case.
     */
    public static final int DATA_TYPE_BOOKSTORE = 2;
    public static final int DATA_COLLECT_APP = 3;
    public static final int DATA_REALTIME_REPAIR = 5;

    public static final String SHOW_BOOK_STORE = "SHOW_BOOK_STORE";


    /* 日志适配器 */
    public String logAdapter;
    /* 日志存储路径 */
    public String logPath;
    /* 缓存大小 */
    public int cacheSize;
    /* database中存储信息类型 */
    public int dataType;
    /* 场景化标识 */
    public int scene;
    /* 上传监听器 */
    public UploadListener uploadListener;
    /* 日志后缀 */
    public String topic;
    /* 最小上传大小 */
    public long minFileSize;
    /* 自定义参数 */
    public Object paramData;
    /* 是否从程序启动时就开始处理 */
    public boolean runOnAppStart;
    /* 延时处理 */
    public long delayTime;

    public int getCacheSize()
    {
        return cacheSize;
    }

    public int getDataType()
    {
        return dataType;
    }

    public long getDelayTime()
    {
        return delayTime;
    }

    public String getLogAdapter()
    {
        return logAdapter;
    }

    public String getLogPath()
    {
        return logPath;
    }

    public long getMinFileSize()
    {
        return minFileSize;
    }

    public Object getParamData()
    {
        return paramData;
    }

    public int getScene()
    {
        return scene;
    }

    public String getTopic()
    {
        return topic;
    }

    public UploadListener getUploadListener()
    {
        return uploadListener;
    }

    /**
     * Unlike the other readers this one has no get prefix, so callers find it by the field name.
     */
    public boolean runOnAppStart()
    {
        return runOnAppStart;
    }

    /**
     * Collects values in its own public fields until build() is called; the same builder can be
     * reused to build several configs.
     */
    public static class Builder implements Serializable
    {
        /* 日志适配器 */
        public String      logAdapter;
        /* 日志存储路径 */
        public String      logPath;
        /* 缓存大小 */
        public int         cacheSize;
        /* database中存储信息类型 */
        public int         dataType;
        /* 场景化标识 */
        public int         scene;
        /* 上传监听器 */
        public UploadListener uploadListener;
        /* 日志后缀 */
        public String      topic;
        /* 最小上传大小 */
        public long        minFileSize;
        /* 自定义参数 */
        public Object      paramData;
        /* 是否从程序启动时就开始处理(默认为true) */
        public boolean     runOnAppStart = true;
        /* 延时处理 */
        public long        delayTime;

        /**
         * Copies all eleven fields one by one, so later builder changes leave this config alone,
         * but paramData and uploadListener are references shared with the builder.
         */
        public EventConfig build()
        {
            EventConfig config = new EventConfig();
            config.logAdapter = logAdapter;
            config.logPath = logPath;
            config.scene = scene;
            config.delayTime = delayTime;
            config.dataType = dataType;
            config.cacheSize = cacheSize;
            config.minFileSize = minFileSize;
            config.topic = topic;
            config.uploadListener = uploadListener;
            config.paramData = paramData;
            config.runOnAppStart = runOnAppStart;

            return config;
        }

        /**
         * Named like the field, without a set prefix, and the only way through the builder to turn
         * start-up processing off.
         */
        public Builder runOnAppStart(boolean runOnAppStart)
        {
            this.runOnAppStart = runOnAppStart;
            return this;
        }

        public Builder setCacheSize(int cacheSize)
        {
            this.cacheSize = cacheSize;
            return this;
        }

        public Builder setDataType(int dataType)
        {
            this.dataType = dataType;
            return this;
        }

        public Builder setDelayTime(long delayTime)
        {
            this.delayTime = delayTime;
            return this;
        }

        public Builder setLogAdapter(String logAdapter)
        {
            this.logAdapter = logAdapter;
            return this;
        }

        public Builder setLogPath(String logPath)
        {
            this.logPath = logPath;
            return this;
        }

        /**
         * Takes an int although the field is long, so a size above Integer.MAX_VALUE has to be
         * assigned to the field directly.
         */
        public Builder setMinFileSize(int minFileSize)
        {
            this.minFileSize = minFileSize;
            return this;
        }

        public Builder setParamData(Object paramData)
        {
            this.paramData = paramData;
            return this;
        }

        public Builder setScene(int scene)
        {
            this.scene = scene;
            return this;
        }

        public Builder setTopic(String topic)
        {
            this.topic = topic;
            return this;
        }

        public Builder setUploadListener(UploadListener uploadListener)
        {
            this.uploadListener = uploadListener;
            return this;
        }
    }

}
