package edu.evbetra.wrongbook.model;

import android.support.annotation.NonNull;

import edu.evbetra.wrongbook.base.BaseOutput;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds question type items and looks them up by subject. The first lookup builds a map from
 * subject id to that subject's items, keyed by item id. Later lookups reuse that map, so items
 * added to data after the first call are not seen.
 */
public class QuestionType extends BaseOutput {
    /** 题目类型列表 */
    public List<Item> data;

    /**
     * Filled lazily by buildSubjectMap.
     */
    private Map<Integer, Map<String, Item>> subjectMap;

    private Map<String, Item> nameMap;

    public QuestionType(List<Item> data) {
        super();
        this.data = data;
    }

    /**
     * 按照科目建立映射<br />
     */
    private void buildSubjectMap() {
        if (subjectMap == null) {
            subjectMap = new HashMap<>();
            // Items with the same subjectid and id go under the same key, so the later one
            // replaces the earlier.
            for (Item item : data) {
                if (subjectMap.get(item.subjectid) == null) {
                    subjectMap.put(item.subjectid, new HashMap<>());
                }
                subjectMap.get(item.subjectid).put(String.valueOf(item.id), item);
            }
        }
    }

    /**
     * Returns a read-only copy whose order follows HashMap iteration, not the items' order field.
     * Example: if items with ids 7 and 9 both have subjectid 2, asking for 2 returns both, and
     * asking for a subject with no items returns an empty list.
     */
    public List<Item> getItemsBySubject(int subjectId) {
        buildSubjectMap();
        ArrayList<Item> items = new ArrayList<>();
        if (subjectMap.get(subjectId) != null) {
            items.addAll(subjectMap.get(subjectId).values());
        }
        return Collections.unmodifiableList(items);
    }

    public static class Item implements Serializable, Comparable {
        /** 题目类型ID */
        public int id;
        /** 科目ID */
        public int subjectid;
        /** 题目类型名称 */
        public String name;
        /** 类型题模板 */
        public int template;
        /** 排序 */
        public int order;

        public boolean selected;

        /**
         * Orders by order, smallest first; equal orders compare as 0.
         */
        public int compareOrder(@NonNull Item another) {
            return order - another.order;
        }

        @Override
        public int compareTo(@NonNull Object another) {
            // The argument is cast to Item, so comparing against any other type throws
            // ClassCastException.
            return compareOrder((Item) another);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
