package edu.evbetra.wrongbook.model;

import java.io.Serializable;

/**
 * Interface for items that can supply text for comparing similar content.
 */
public interface SimilarData extends Serializable {
    /**
     * 获取相似内容.
     */
    String getSimilarText();
}
