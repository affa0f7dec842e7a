/*
 * Base suggestion fields plus an integer score and a free-form label.
 */
package com.mx.garralia.address.model;

/**
 * 带有打分的suggest
 */
public class RichSuggestion extends Suggestion {
    /** 分数 */
    public int score;
    public String label;
}
