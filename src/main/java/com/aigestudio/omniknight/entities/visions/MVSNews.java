/*
 * Holds one item of a news feed, an article or an advert, and carries it between Android
 * components as a Parcelable. The type field selects the variant: non-negative constants are news
 * layouts, negative ones are advert variants, and getType translates the news layouts into a
 * second numeric code. The nested Icon, ReportUC with its Log entries, and Report360 are
 * Parcelables too, and each CREATOR routes createFromParcel to a private Parcel constructor. Each
 * writeToParcel must write fields in exactly the order its constructor reads them, because a
 * Parcel is a flat sequence with no field names.
 */
package com.aigestudio.omniknight.entities.visions;

import android.os.Parcel;
import android.os.Parcelable;

import com.aigestudio.omniknight.entities.ads.MADAll;

import java.util.List;

public final class MVSNews implements Parcelable {
    /**
     * Not handled by getType's switch, so an item of this type gets the default code 5.
     */
    public static final int TYPE_NEWS_ICON = 99;

    public static final int TYPE_NEWS_TEXT = 0;
    public static final int TYPE_NEWS_SINGLE = 1;
    public static final int TYPE_NEWS_MORE = 3;
    public static final int TYPE_NEWS_LARGE = 4;
    public static final int TYPE_NEWS_VIDEO = 5;

    /**
     * Advert variants are negative, so one int separates them from news layouts; getType lists
     * none of them and returns its default for all four.
     */
    public static final int TYPE_NEWS_ADVERT_NORMAL = -1;
    public static final int TYPE_NEWS_ADVERT_UC_SMALL = -2;
    public static final int TYPE_NEWS_ADVERT_UC_LARGE = -3;
    public static final int TYPE_NEWS_ADVERT_UC_THREE = -4;

    /**
     * Android finds this static field by name to rebuild an MVSNews; createFromParcel delegates to
     * readNews, which calls the private Parcel constructor, and newArray returns an array of
     * nulls.
     */
    public static final Creator<MVSNews> CREATOR = new Creator<MVSNews>() {
        public MVSNews readNews(Parcel in) {
            return new MVSNews(in);
        }

        public MVSNews[] createNewsArray(int size) {
            return new MVSNews[size];
        }

        @Override
        public MVSNews createFromParcel(Parcel in) {
            return readNews(in);
        }

        @Override
        public MVSNews[] newArray(int size) {
            return createNewsArray(size);
        }
    };

    /**
     * Compared against the TYPE_ constants in getType.
     */
    public int type;
    public String offer;
    public List<Icon> icons;
    public List<String> images;
    public String title;
    public String source;
    public String time;
    public String nid;
    public String cid;
    public String url;

    // Advert 广告
    public MADAll adAll;
    public String adPos;// Advert position
    public int adIndex;// Advert index
    // Advert UC
    public ReportUC mReportUC;
    public int adUCMarkColor;
    public String adUCRPShow;
    public String adUCMark;
    public String adUCDLDesc;
    public String adUCDLUrl;
    // 360
    public Report360 mReport360;

    /**
     * Leaves every field null or zero; callers fill the public fields directly.
     */
    public MVSNews() {
    }

    /**
     * Reads in the same order writeToParcel writes, ending with mReportUC; adAll, adUCMarkColor,
     * the adUC strings and mReport360 are neither written nor read, so a copy rebuilt from a
     * Parcel has them null or zero.
     */
    private MVSNews(Parcel in) {
        type = in.readInt();
        offer = in.readString();
        // A list written as null comes back as null here, not as an empty list.
        icons = in.createTypedArrayList(Icon.CREATOR);
        images = in.createStringArrayList();
        title = in.readString();
        source = in.readString();
        time = in.readString();
        nid = in.readString();
        cid = in.readString();
        url = in.readString();
        adPos = in.readString();
        adIndex = in.readInt();
        // ReportUC's class loader lets readParcelable resolve the class name that writeParcelable
        // stored ahead of the contents.
        mReportUC = in.readParcelable(ReportUC.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Maps type through a fixed switch, for example TYPE_NEWS_LARGE 4 gives 1 and TYPE_NEWS_MORE 3
     * gives 6.
     */
    public int getType() {
        // Default for any type the switch does not list, such as TYPE_NEWS_ICON 99 or any negative
        // advert type.
        int adType = 5;
        switch (type) {
            case TYPE_NEWS_TEXT:
                adType = 4;
                break;
            case TYPE_NEWS_SINGLE:
                adType = 3;
                break;
            case TYPE_NEWS_MORE:
                adType = 6;
                break;
            case TYPE_NEWS_LARGE:
                adType = 1;
                break;
            case TYPE_NEWS_VIDEO:
                adType = 7;
                break;
        }
        return adType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field added here must also be read at the same position in the Parcel constructor,
        // or every later field shifts.
        dest.writeInt(type);
        dest.writeString(offer);
        dest.writeTypedList(icons);
        dest.writeStringList(images);
        dest.writeString(title);
        dest.writeString(source);
        dest.writeString(time);
        dest.writeString(nid);
        dest.writeString(cid);
        dest.writeString(url);
        dest.writeString(adPos);
        dest.writeInt(adIndex);
        dest.writeParcelable(mReportUC, flags);
    }

    /**
     * A small Parcelable of four strings, written and read in the order name, icon, url, source.
     */
    public static final class Icon implements Parcelable {
        public String name;
        public String icon;
        public String url;
        public String source;

        public Icon() {
        }

        private Icon(Parcel in) {
            name = in.readString();
            icon = in.readString();
            url = in.readString();
            source = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(icon);
            dest.writeString(url);
            dest.writeString(source);
        }

        public static final Creator<Icon> CREATOR = new Creator<Icon>() {
            public Icon readIcon(Parcel in) {
                return new Icon(in);
            }

            public Icon[] createIconArray(int size) {
                return new Icon[size];
            }

            @Override
            public Icon createFromParcel(Parcel in) {
                return readIcon(in);
            }

            @Override
            public Icon[] newArray(int size) {
                return createIconArray(size);
            }
        };
    }

    /**
     * Wraps a list of Log entries; it has no public no-argument constructor, so it is built from a
     * list or from a Parcel.
     */
    public static final class ReportUC implements Parcelable {
        public List<Log> logs;

        private ReportUC(Parcel in) {
            // Uses Log.CREATOR, so each element must be a Log written by writeTypedList.
            logs = in.createTypedArrayList(Log.CREATOR);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedList(logs);
        }

        public static final Creator<ReportUC> CREATOR = new Creator<ReportUC>() {
            public ReportUC readReportUC(Parcel in) {
                return new ReportUC(in);
            }

            public ReportUC[] createReportUCArray(int size) {
                return new ReportUC[size];
            }

            @Override
            public ReportUC createFromParcel(Parcel in) {
                return readReportUC(in);
            }

            @Override
            public ReportUC[] newArray(int size) {
                return createReportUCArray(size);
            }
        };

        public ReportUC(List<Log> logs) {
            this.logs = logs;
        }

        /**
         * Mixes int and long fields, so each read must use the same width as its write: ac and
         * item_type are ints, while tm, duration and cid are longs; reading a long where an int
         * was written misaligns every field after it.
         */
        public static final class Log implements Parcelable {
            public String app;
            public int ac;
            public long tm;
            public String aid;
            public String recoid;
            public long duration;
            public long cid;
            public int item_type;

            public Log() {
            }

            private Log(Parcel in) {
                app = in.readString();
                ac = in.readInt();
                tm = in.readLong();
                aid = in.readString();
                recoid = in.readString();
                duration = in.readLong();
                cid = in.readLong();
                item_type = in.readInt();
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(app);
                dest.writeInt(ac);
                dest.writeLong(tm);
                dest.writeString(aid);
                dest.writeString(recoid);
                dest.writeLong(duration);
                dest.writeLong(cid);
                dest.writeInt(item_type);
            }

            public static final Creator<Log> CREATOR = new Creator<Log>() {
                public Log readLog(Parcel in) {
                    return new Log(in);
                }

                public Log[] createLogArray(int size) {
                    return new Log[size];
                }

                @Override
                public Log createFromParcel(Parcel in) {
                    return readLog(in);
                }

                @Override
                public Log[] newArray(int size) {
                    return createLogArray(size);
                }
            };
        }
    }

    /**
     * Writes its fields in an order that differs from their declaration order: uid, url, sign,
     * version, device, channel, a, c, source, sid, scene, func, s, act, style.
     */
    public static final class Report360 implements Parcelable {
        public String uid;
        public String url;
        public String sign;
        public String s;
        public String c;
        public String version;
        public String channel;
        public String a;
        public String device;
        public String source;
        public String sid;
        public int style;
        public int scene;
        public String func;
        public String act;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(uid);
            dest.writeString(url);
            dest.writeString(sign);
            dest.writeString(version);
            dest.writeString(device);
            dest.writeString(channel);
            dest.writeString(a);
            dest.writeString(c);
            dest.writeString(source);
            dest.writeString(sid);
            dest.writeInt(scene);
            dest.writeString(func);
            dest.writeString(s);
            dest.writeString(act);
            dest.writeInt(style);
        }

        public static final Creator<Report360> CREATOR = new Creator<Report360>() {
            public Report360 readReport(Parcel in) {
                return new Report360(in);
            }

            public Report360[] createReportArray(int size) {
                return new Report360[size];
            }

            @Override
            public Report360 createFromParcel(Parcel in) {
                return readReport(in);
            }

            @Override
            public Report360[] newArray(int size) {
                return createReportArray(size);
            }
        };

        /**
         * Mirrors that write order exactly, including the ints scene and style at positions 11 and
         * 15.
         */
        private Report360(Parcel in) {
            uid = in.readString();
            url = in.readString();
            sign = in.readString();
            version = in.readString();
            device = in.readString();
            channel = in.readString();
            a = in.readString();
            c = in.readString();
            source = in.readString();
            sid = in.readString();
            scene = in.readInt();
            func = in.readString();
            s = in.readString();
            act = in.readString();
            style = in.readInt();
        }

        public Report360() {
        }
    }
}
