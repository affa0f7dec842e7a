package com.mx.garralia.note.ui;

/**
 * An HTML editor page: formatting commands, images and the content.
 */
public interface RichEditor {
    void setContentPlaceHolder(String placeholder);

    void removeFormat();

    void setBold();

    void setItalic();

    void setStrikeThrough();

    void setUnderline();

    void setAlignLeft();

    void setAlignCenter();

    void setAlignRight();

    /** Inserts an image (its url) or a piece of html at the caret. */
    void insertImage(String url);

    void insertUnorderedList();

    void insertOrderedList();

    void focusEditor();

    void focusFirst();

    void setContent(String contents);

    void loadNoteContent(String noteId, String timestamp);

    void handleImageClick();

    void replaceImage(String oldSrc, String newSrc);
}
