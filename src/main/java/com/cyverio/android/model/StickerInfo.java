/*
 * A sticker record with an id, a name, an integer type and a JSON content string.
 */
package com.cyverio.android.model;

public class StickerInfo
{
    public int autoId;

    public String name;
    public int sticker_type;

    public String json_content;
}
