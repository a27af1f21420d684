/*
 * Holds one drawn item: tool, size, id, item_id, position, width, height, col, optional text and a
 * Path. The constructor sets every field, and the fields stay package-visible for direct access.
 */
package com.ralrevo.groupboard;

import android.graphics.Path;

class Shape
{
    int     tool,
            size,
            id,
            item_id,
            x,
            y,
            width,
            height,
            col;
    String  text;
    Path    path;

    Shape(int tool, int size, int id, int item_id, int x, int y, int width, int height, int col, String text, Path path)
    {
        this.tool = tool;
        this.size = size;
        this.id = id;
        this.item_id = item_id;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.col = col;
        this.text = text;
        this.path = path;
    }
}
