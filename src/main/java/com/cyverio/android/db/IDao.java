/*
 * Contract between the app and its stored data: finished photos, templates with sub-layouts, and
 * stickers, each with methods to add, read, and check existence or delete.
 */
package com.cyverio.android.db;

import com.cyverio.android.model.CompletePhoto;
import com.cyverio.android.model.StickerInfo;
import com.cyverio.android.model.TemplateInfo;

import java.util.List;

/**
 * Database access used by the app, reached through App.getDBDao(). Implementations are called
 * from the UI thread and from worker threads (asset copying, download import, saving), so they
 * must be safe to share between threads. Read methods never return null lists.
 */
public interface IDao {

    /**
     * Closes the database. A later call reopens it.
     */
    void closeDb();

    /**
     * 所有已完成的作品, newest first.
     */
    List<CompletePhoto> getCompletePhoto();

    /**
     * Removes the record only; the caller deletes the image file.
     */
    void deleteCompletePhoto(int autoId);

    /**
     * Records a finished picture. The creation and update times are set to now and the size is
     * read from the file.
     */
    void addCompletePhoto(String path);

    /**
     * Every template with its sub-layouts; subLayoutList is never null and is ordered by photo
     * number, so index i holds the layout for i + 1 photos.
     */
    List<TemplateInfo> getTemplateInfos();

    /**
     * The first template with this name, with its sub-layouts ordered by photo number, or null.
     */
    TemplateInfo getTemplate(String name);

    /**
     * Updates the template with info's name and replaces all of its sub-layouts with
     * info.subLayoutList. Does nothing when no template has that name.
     */
    void modifyTemplateByName(TemplateInfo info);

    /**
     * Inserts the template and its sub-layouts. There is no existence check.
     */
    void addTemplate(TemplateInfo info);

    /**
     * Matches by name. addTemplate does no such check, so a caller that wants one row per name
     * calls this first and then chooses modifyTemplateByName or addTemplate.
     */
    boolean isTemplateExists(String name);

    /**
     * Matches by name, as with templates.
     */
    boolean isStickerExists(String name);

    /**
     * Stores the sticker as given. Pairing it with isStickerExists keeps a name from being stored
     * twice.
     */
    void addSticker(StickerInfo info);

    /**
     * Stickers of one type: 1 sticker, 2 date, 3 price, 4 tape.
     */
    List<StickerInfo> getStickers(int stickerType);
}
