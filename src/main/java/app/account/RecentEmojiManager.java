/*
 * Holds the emoji picker's categories and two recently used lists, one of emojis and one of GIF
 * items, each kept in a LiveData and stored as JSON in preferences. The constructor installs the
 * Google emoji provider, creates both recent lists and restores them from their preference keys.
 * addRecent moves an emoji to the front of the recent list, capped at maxRecent, which
 * updateColumns derives from screen width. save writes back only lists marked dirty, and
 * loadCategories adds the provider's categories ahead of the recent category on first use.
 */
package app.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vanniktech.emoji.emoji.Emoji;
import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.base.BaseApp;

import androidx.lifecycle.MutableLiveData;

import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.EmojiProvider;
import com.vanniktech.emoji.emoji.EmojiCategory;
import com.vanniktech.emoji.google.GoogleEmojiProvider;
import app.ui.lifecycle.WeakBiConsumer;
import app.device.CommonUtils;
import app.device.DeviceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class RecentEmojiManager {

    public static RecentEmojiManager instance;
    public EmojiProvider emojiProvider;
    public RecentEmojiCategory emojiRecent;
    public RecentGifCategory gifRecent;
    /**
     * Cap on the recent emoji list; it is 10 until updateColumns sets it to five rows of columns.
     */
    public int maxRecent = 10;
    public volatile List<Object> gifCategories = new ArrayList<>();
    /**
     * Starts with only the recent emoji category, which is how loadCategories tells whether the
     * provider's categories have been added yet.
     */
    public volatile List<EmojiCategory> categories =new ArrayList<>();

    public RecentEmojiManager(Context context) {
        emojiProvider = new GoogleEmojiProvider();
        // Installs the provider for the emoji library before any lookup; restore below searches
        // this same provider.
        EmojiManager.install(emojiProvider);
        Gson gson = new Gson();
        emojiRecent = new RecentEmojiCategory(gson, 2131230939, "recently_emoji_list");
        categories.add(emojiRecent);
        RecentEmojiCategory.load(emojiRecent, emojiProvider);

        gifRecent = new RecentGifCategory(gson, "recently", 2131230939, "recently_gif_list");
        gifCategories.add(gifRecent);
        RecentGifCategory.loadGifs(gifRecent);
    }

    /**
     * Creates the manager on the first call; later calls ignore the context.
     */
    public static RecentEmojiManager getInstance(Context context) {
        if (instance == null) {
            instance = new RecentEmojiManager(context);
        }
        return instance;
    }


    public void addRecent(Emoji emoji) {
        RecentEmojiCategory.addEmoji(emojiRecent, emoji, maxRecent);
    }


    /**
     * Allows one column per 36dp of screen width, using integer division: a 1080px-wide screen at
     * 3x density gives 1080 / 108 = 10 columns and maxRecent = 50. The new cap applies to later
     * additions only, and only x of the returned Point is set.
     */
    public Point updateColumns(Activity context) {
        int columns = DeviceUtils.getScreenSize(context).x / DeviceUtils.dp2px(BaseApp.instance, 36.0F);
        maxRecent = columns * 5;
        return new Point(columns, 0);
    }


    /**
     * On the first call, the provider's categories are reversed and inserted before the recent
     * category, so provider order [A, B, C] yields [C, B, A, recent]. Later calls hand back the
     * same list object, not a copy.
     */
    public void loadCategories(WeakBiConsumer<Integer, List<EmojiCategory>> biConsumer) {
        if (categories.size() > 1) {
            if (biConsumer == null) {
                return;
            }
        } else {
            List<EmojiCategory> cs = Arrays.asList(emojiProvider.getCategories());
            Collections.reverse(cs);
            categories.addAll(0, cs);
        }
        biConsumer.accept(0, categories);
    }

    public void save() {
        RecentEmojiCategory.save(emojiRecent);
        RecentGifCategory.saveGifs(gifRecent);
    }

    /**
     * Presents recent emojis as an EmojiCategory so the picker can show them like any provider
     * category; dirty marks changes not yet persisted.
     */
    public static class RecentEmojiCategory implements EmojiCategory {
        public boolean dirty;
        public int icon;

        public String key;
        public Gson gson;
        public MutableLiveData<List<Emoji>> emojis;

        public RecentEmojiCategory(Gson gson, int icon, String key) {
            this.gson = gson;
            this.icon = icon;
            this.key = key;
            emojis = new MutableLiveData<>();
        }

        public static void load(RecentEmojiCategory instance, EmojiProvider emojiProvider) {
            instance.restore(emojiProvider);
        }

        public static void save(RecentEmojiCategory instance) {
            instance.persist();
        }

        public static void addEmoji(RecentEmojiCategory instance, Emoji emoji, int maxRecent) {
            instance.insertRecent(emoji, maxRecent);
        }

        @Override
        @NonNull
        public Emoji[] getEmojis() {
            // Until restore or an insert has posted a value, the category is empty.
            List<Emoji> l = emojis.getValue();
            if (l == null) {
                return new Emoji[0];
            } else {
                Emoji[] result = new Emoji[l.size()];
                l.toArray(result);
                return result;
            }
        }

        @Override
        public int getIcon() {
            return icon;
        }

        @Override
        public int getCategoryName() {
            return R.string.emoji_category_recent;
        }

        public LiveData<List<Emoji>> getEmojisLiveData() {
            return emojis;
        }

        /**
         * Removes an earlier entry with the same unicode, puts the emoji first and trims to
         * maxRecent: with [A, B, C] and a cap of 3, adding B gives [B, A, C] and adding D gives
         * [D, B, A]. postValue delivers on the main thread later, so getValue can still return the
         * older list right after this call.
         */
        public final void insertRecent(Emoji emoji, int maxRecent) {
            if (emoji == null) return;

            List<Emoji> l = emojis.getValue();
            if (l == null) {
                l = new ArrayList<>();
            }
            for (Iterator<Emoji> it = l.iterator(); it.hasNext(); ) {
                Emoji t = it.next();
                if (TextUtils.equals(t.getUnicode(), emoji.getUnicode())) {
                    it.remove();
                    break;
                }
            }
            l.add(0, emoji);
            if (l.size() > maxRecent) {
                // The first maxRecent entries are copied into a new list, and that copy is what
                // gets published.
                l = new ArrayList<>(l.subList(0, maxRecent));
            }
            emojis.postValue(l);
            dirty = true;
        }

        /**
         * Stores only the unicode strings as a JSON array under key. It clears dirty before
         * writing, so a later insert marks the list again.
         */
        public final void persist() {
            List<Emoji> l = emojis.getValue();
            if (l == null || !dirty) return;
            dirty = false;
            List<String> codes = new ArrayList<>(l.size());
            for (Emoji e : l) {
                codes.add(e.getUnicode());
            }
            String json = gson.toJson(codes, new TypeToken<List<String>>() {
            }.getType());
            if (!TextUtils.isEmpty(json)) {
                CommonUtils.setPrefString(key, json);
            }
        }

        /**
         * Maps each stored unicode string back to the provider's Emoji and drops codes the
         * provider does not have. Unparsable JSON, or a list whose codes are all missing, leaves
         * the LiveData unset.
         */
        public final void restore(EmojiProvider emojiProvider) {
            String json = CommonUtils.getPrefString(key);
            if (!TextUtils.isEmpty(json)) {
                try {
                    List<String> l = gson.fromJson(json, new TypeToken<List<String>>() {
                    }.getType());
                    if (l != null && l.size() > 0) {
                        List<Emoji> emojiList = new ArrayList<>(l.size());
                        for (String code : l) {
                            Emoji emoji = findEmoji(emojiProvider, code);
                            if (emoji != null) {
                                emojiList.add(emoji);
                            }
                        }
                        if (emojiList.size() > 0) {
                            emojis.postValue(emojiList);
                        }
                    }
                } catch (Exception ignore) {
                }
            }
        }

        /**
         * Linear scan over every emoji in every provider category; returns the first with matching
         * unicode, or null.
         */
        public final Emoji findEmoji(EmojiProvider emojiProvider, String code) {
            EmojiCategory[] categories = emojiProvider.getCategories();
            for (EmojiCategory category : categories) {
                Emoji[] emojis = category.getEmojis();
                for (Emoji emoji : emojis) {
                    if (TextUtils.equals(code, emoji.getUnicode())) {
                        return emoji;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Recent GIF items kept as a plain list of objects. Gson restores them as generic JSON values
     * such as maps, strings and numbers, not as their original classes.
     */
    public static class RecentGifCategory {
        public boolean dirty;
        public String key;
        public Gson gson;
        public MutableLiveData<List<Object>> items;

        public RecentGifCategory(Gson gson, String category, int icon, String key) {
            this.gson = gson;
            this.key = key;
            items = new MutableLiveData<>();
        }

        public static void loadGifs(RecentGifCategory instance) {
            instance.restore();
        }

        public static void saveGifs(RecentGifCategory instance) {
            instance.persist();
        }

        /**
         * Writes nothing unless dirty is set and a list exists.
         */
        public final void persist() {
            List<Object> l = items.getValue();
            if (!dirty || l == null) {
                return;
            }
            dirty = false;

            String json = gson.toJson(l, new TypeToken<List<Object>>() {
            }.getType());
            CommonUtils.setPrefString(key, json);
        }

        /**
         * An empty or unparsable stored value leaves items unset.
         */
        public final void restore() {
            String json = CommonUtils.getPrefString(key);
            if (!TextUtils.isEmpty(json)) {
                try {
                    List<Object> l = gson.fromJson(json, new TypeToken<List<Object>>() {
                    }.getType());
                    if (l != null && l.size() > 0) {
                        items.postValue(l);
                    }
                } catch (Exception ignore) {
                }
            }
        }
    }
}
