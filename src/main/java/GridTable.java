/*
 * Lays out and draws a fixed-size table of text cells with MIDP Graphics, plus a header row when a
 * header font is given. Each cell's fill colour, font and text anchor come from fallback lookups:
 * a column setting, then a row setting where one exists, then a table default. paint walks the
 * header and then each row from top to bottom, calling paintCell for every cell and adding
 * selection borders and separator lines around it. Columns have fixed widths except for one
 * optional auto column, whose width layoutColumns derives from totalWidth. setColumnWidth marks
 * the layout dirty so the next paint recomputes it, and paint returns the pixel height it used.
 */
import javax.microedition.lcdui.Graphics;

public final class GridTable
{
    protected boolean hasHeader;
    protected int rowCount;
    protected int columnCount;
    protected int rowGap;
    protected int columnGap;
    protected int cellPadding;
    protected boolean drawCells;
    protected int totalWidth;
    protected int headerHeight;
    protected int[] rowHeights;
    protected int[] columnWidths;
    /**
     * Index of the single column whose width layoutColumns computes from totalWidth, or -1 when
     * every column has a fixed width.
     */
    protected int autoColumn;
    protected MFont defaultRenderer;
    protected MFont headerRenderer;
    protected MFont selectedRenderer;
    protected MFont[] columnRenderers;
    protected MFont[] rowRenderers;
    protected int headerAlignment;
    protected int defaultAlignment;
    protected int selectedAlignment;
    /**
     * Per-row overrides for the cell fill colour, with -1 meaning unset; cellAlignments below
     * holds the same per column. getCellAlignment reads both, and paintCell uses the result with
     * setColor.
     */
    protected int[] rowAlignments;
    protected int[] cellAlignments;
    protected int columnAlignment;
    /**
     * Per-column text anchor, with -1 meaning use columnAlignment. paintCell understands 1, 4 and
     * 8, which match Graphics.HCENTER, LEFT and RIGHT, and draws no text for any other value.
     */
    protected int[] columnAlignmentOverrides;
    protected String[] headerTexts;
    protected String[][] cellTexts;
    protected boolean highlight;
    protected boolean highlightFill;
    protected int highlightBorderColor;
    protected int highlightFillColor;
    protected boolean separators;
    protected int separatorColor;
    protected int separatorInset;
    protected boolean showFirstDivider;
    protected boolean hasSelection;
    protected int selectedRow;
    protected int selectedColumn;
    /**
     * Set by setColumnWidth so the next paint reruns layoutColumns before drawing.
     */
    protected boolean dirty;
    protected TextScroller customRenderer;
    
    public GridTable(final int rowCount, final int columnCount, final MFont defaultRenderer, final int selectedAlignment, final int columnAlignment, final int totalWidth) {
        this(rowCount, columnCount, null, defaultRenderer, 0, selectedAlignment, columnAlignment, totalWidth);
    }
    
    /**
     * A null headerRenderer means no header: headerHeight stays 0 and no header text array is
     * allocated. Row heights start at the default font's ascent, and selectedAlignment also
     * becomes the default cell fill colour.
     */
    public GridTable(final int rowCount, final int columnCount, final MFont headerRenderer, final MFont defaultRenderer, final int headerAlignment, final int selectedAlignment, final int columnAlignment, final int totalWidth) {
        this.cellPadding = 0;
        this.drawCells = true;
        this.highlightFill = false;
        this.separators = false;
        this.hasHeader = (headerRenderer != null);
        this.rowCount = rowCount;
        this.columnCount = columnCount;
        this.totalWidth = totalWidth;
        this.columnGap = 1;
        this.rowGap = 1;
        this.headerHeight = (this.hasHeader ? headerRenderer.getAscent() : 0);
        this.rowHeights = new int[rowCount];
        for (int i = 0; i < rowCount; ++i) {
            this.rowHeights[i] = defaultRenderer.getAscent();
        }
        this.columnWidths = new int[columnCount];
        this.autoColumn = -1;
        this.headerRenderer = headerRenderer;
        this.defaultRenderer = defaultRenderer;
        this.columnRenderers = new MFont[columnCount];
        this.rowRenderers = new MFont[rowCount];
        this.headerAlignment = headerAlignment;
        this.selectedAlignment = selectedAlignment;
        this.defaultAlignment = selectedAlignment;
        this.rowAlignments = new int[rowCount];
        for (int j = 0; j < rowCount; ++j) {
            this.rowAlignments[j] = -1;
        }
        this.cellAlignments = new int[columnCount];
        for (int k = 0; k < columnCount; ++k) {
            this.cellAlignments[k] = -1;
        }
        this.columnAlignment = columnAlignment;
        this.columnAlignmentOverrides = new int[columnCount];
        for (int l = 0; l < columnCount; ++l) {
            this.columnAlignmentOverrides[l] = -1;
        }
        if (this.hasHeader) {
            this.headerTexts = new String[columnCount];
        }
        this.cellTexts = new String[rowCount][];
        for (int n = 0; n < rowCount; ++n) {
            this.cellTexts[n] = new String[columnCount];
        }
        this.dirty = false;
    }
    
    public final int getRowCount() {
        return this.rowCount;
    }
    
    public final void setCustomRenderer(final TextScroller customRenderer) {
        this.customRenderer = customRenderer;
    }
    
    public final void hideCells() {
        this.drawCells = false;
    }
    
    /**
     * Row -1 addresses the header, whose text array exists only when the table has a header.
     */
    public final void setText(final int row, final int column, final String text) {
        if (row == -1) {
            this.headerTexts[column] = text;
        }
        else {
            this.cellTexts[row][column] = text;
        }
    }
    
    /**
     * Font lookup order is the column font, then the row font, then the default font.
     */
    public final MFont getRenderer(final int row, final int column) {
        final MFont mFont = this.columnRenderers[column];
        if (mFont != null) {
            return mFont;
        }
        return this.getRowRenderer(row);
    }
    
    public final MFont getRowRenderer(final int row) {
        final MFont mFont = this.rowRenderers[row];
        if (mFont != null) {
            return mFont;
        }
        return this.defaultRenderer;
    }
    
    public final void setHighlight(final int highlightBorderColor, final int highlightFillColor) {
        this.highlight = true;
        this.highlightBorderColor = highlightBorderColor;
        this.highlightFill = true;
        this.highlightFillColor = highlightFillColor;
    }
    
    public final void enableSeparators(final int color) {
        this.setSeparators(color, 0, false);
    }
    
    public final void setSeparators(final int color, final int inset, final boolean showFirstDivider) {
        this.separators = true;
        this.showFirstDivider = showFirstDivider;
        this.separatorColor = color;
        this.separatorInset = inset;
    }
    
    /**
     * Fill colour lookup order is the column, then the row, then defaultAlignment. The value is
     * passed to paintCell, which uses it with setColor to fill the cell.
     */
    public final int getCellAlignment(final int row, final int column) {
        final int n3 = this.cellAlignments[column];
        if (n3 != -1) {
            return n3;
        }
        final int n4 = this.rowAlignments[row];
        if (n4 != -1) {
            return n4;
        }
        return this.defaultAlignment;
    }
    
    public final void setColumnAlignment(final int column, final int alignment) {
        this.columnAlignmentOverrides[column] = alignment;
    }
    
    public final int getColumnAlignment(final int column) {
        final int n2 = this.columnAlignmentOverrides[column];
        if (n2 != -1) {
            return n2;
        }
        return this.columnAlignment;
    }
    
    /**
     * A width of -1 makes this column the auto column, replacing any earlier one, and giving the
     * auto column a fixed width clears it. Widths exclude the 2-pixel border and the column gap
     * that paint adds around each cell.
     */
    public final void setColumnWidth(final int column, final int width) {
        this.columnWidths[column] = width;
        if (width == -1) {
            this.autoColumn = column;
        }
        else if (column == this.autoColumn) {
            this.autoColumn = -1;
        }
        this.dirty = true;
    }
    
    public final int getColumnWidth(final int column) {
        return this.columnWidths[column];
    }
    
    public final void setSelection(final int selectedRow, final int selectedColumn) {
        this.selectedRow = selectedRow;
        this.selectedColumn = selectedColumn;
        this.hasSelection = true;
    }
    
    /**
     * Returns the selected row's top offset from the table's top, using the same step as paint:
     * row height plus 2 plus rowGap per row. Example: a header 10 high, rowGap 1, rows 12 high and
     * selectedRow 2 give 13 + 15 + 15 = 43. Returns -1 when nothing is selected.
     */
    public final int getSelectedTop() {
        if (!this.hasSelection) {
            return -1;
        }
        int n = this.hasHeader ? (this.headerHeight + 2 + this.rowGap) : 0;
        for (int i = 0; i < this.selectedRow; ++i) {
            n += this.rowHeights[i] + 2 + this.rowGap;
        }
        return n;
    }
    
    public final int getSelectedBottom() {
        if (!this.hasSelection) {
            return -1;
        }
        return this.getSelectedTop() + this.rowHeights[this.selectedRow];
    }
    
    /**
     * The auto column gets totalWidth minus every other column's width, border and gap. Example:
     * totalWidth 100, columnGap 1 and widths 20 and 30 beside the auto column give 100 - 23 - 33 =
     * 44.
     */
    public final synchronized void layoutColumns() {
        if (this.autoColumn != -1) {
            int totalWidth = this.totalWidth;
            for (int i = 0; i < this.columnCount; ++i) {
                if (i != this.autoColumn) {
                    totalWidth -= this.columnWidths[i] + 2 + this.columnGap;
                }
            }
            this.columnWidths[this.autoColumn] = totalWidth;
        }
        this.dirty = false;
    }
    
    /**
     * Returns the height in pixels taken by the drawn table, measured down from y.
     */
    public final int paint(final Graphics graphics, final int x, final int y) {
        if (this.dirty) {
            this.layoutColumns();
        }
        int n3 = y;
        if (this.hasHeader) {
            int n4 = x;
            for (int i = 0; i < this.columnCount; ++i) {
                this.paintCell(graphics, n4, n3, i, -1, this.headerAlignment, this.headerRenderer);
                n4 += this.columnWidths[i] + 2 + this.columnGap;
            }
            n3 += this.headerHeight + 2 + this.rowGap;
        }
        for (int j = 0; j < this.rowCount; ++j) {
            int n5 = x;
            // n6 is 1 when this row holds the selection.
            int n6 = (this.hasSelection && this.selectedRow == j) ? 1 : 0;
            // A selected column of -2 selects the whole row
            if (n6 != 0 && this.selectedColumn == -2 && this.highlight) {
                // The row box is drawn before the cells, which then paint over its inside.
                if (this.highlightFill) {
                    graphics.setColor(this.highlightFillColor);
                    graphics.fillRect(x, n3 - 1, this.totalWidth + 1, this.rowHeights[j] + 1);
                }
                graphics.setColor(this.highlightBorderColor);
                graphics.drawRect(x, n3 - 1, this.totalWidth + 1, this.rowHeights[j] + 1);
            }
            for (int k = 0; k < this.columnCount; ++k) {
                // n7 marks the single selected cell, while n8 also covers every cell of a
                // whole-row selection.
                final int n7 = (n6 != 0 && this.selectedColumn == k) ? 1 : 0;
                final int n8 = (n7 != 0 || (n6 != 0 && this.selectedColumn == -2)) ? 1 : 0;
                int selectedAlignment = this.selectedAlignment;
                MFont mFont = this.selectedRenderer;
                // A selected cell uses selectedAlignment as its fill colour only when highlight is
                // off. With highlight on, it keeps its normal colour and gets a border instead.
                if (n8 == 0 || this.highlight) {
                    selectedAlignment = this.getCellAlignment(j, k);
                }
                // selectedRenderer replaces the cell's font only when it has been set.
                if (n8 == 0 || this.selectedRenderer == null) {
                    mFont = this.getRenderer(j, k);
                }
                this.paintCell(graphics, n5, n3, k, j, selectedAlignment, mFont);
                if (n7 != 0 && this.highlight) {
                    graphics.setColor(this.highlightBorderColor);
                    graphics.drawRect(n5, n3, this.columnWidths[k] + 1, this.rowHeights[j] + 1);
                }
                // Each cell draws a top line two pixels above its text area, inset by
                // separatorInset at the table's left and right ends. It also draws a right-hand
                // vertical line, except in the last column, and a bottom line only in the last
                // row.
                if (this.separators) {
                    graphics.setColor(this.separatorColor);
                    final int n9 = (k == 0) ? (n5 + this.separatorInset) : (n5 - 1);
                    final int n10 = n3 - 2;
                    final int n11 = (k == this.columnCount - 1) ? (n5 + this.columnWidths[k] + 1 - this.separatorInset) : (n5 + this.columnWidths[k] + 1);
                    final int n12 = n3 + this.rowHeights[j];
                    graphics.drawLine(n9, n10, n11, n10);
                    if (k != this.columnCount - 1) {
                        graphics.drawLine(n11, n10, n11, n12);
                    }
                    if (j == this.rowCount - 1) {
                        graphics.drawLine(n9, n12, n11, n12);
                    }
                    // showFirstDivider draws a second line one pixel to the right of the first
                    // column's divider.
                    if (this.showFirstDivider && k == 0) {
                        graphics.drawLine(n11 + 1, n10, n11 + 1, n12);
                    }
                }
                n5 += this.columnWidths[k] + 2 + this.columnGap;
            }
            n3 += this.rowHeights[j] + 2 + this.rowGap;
        }
        // Drops the gap after the last row or header. Example: two 12-pixel rows with rowGap 1 and
        // no header give 15 + 15 - 1 = 29.
        if (this.hasHeader || this.rowCount > 0) {
            n3 -= this.rowGap;
        }
        return n3 - y;
    }
    
    /**
     * Fills the cell with colour n5 over width+2 by height+2, then draws the text one pixel in
     * from the top-left corner. n4 is the row, or -1 for the header, and n3 is the column.
     */
    private void paintCell(final Graphics graphics, int n, int n2, final int n3, final int n4, final int n5, final MFont mFont) {
        final int n6 = this.columnWidths[n3];
        final int n7 = this.getColumnAlignment(n3);
        int n8;
        String s;
        if (n4 == -1) {
            n8 = this.headerHeight;
            s = this.headerTexts[n3];
        }
        else {
            n8 = this.rowHeights[n4];
            s = this.cellTexts[n4][n3];
        }
        if (this.drawCells) {
            graphics.setColor(n5);
            graphics.fillRect(n, n2, n6 + 2, n8 + 2);
        }
        ++n;
        ++n2;
        // The "!!!" marker hands the cell over to the custom renderer
        if (s == "!!!") {
            // The == test compares references, so it matches the interned "!!!" literal but not an
            // equal string built at run time. The custom renderer gets the padded x, the row, the
            // column and the anchor.
            this.customRenderer.paintItem(graphics, n + this.cellPadding, n2, n4, n3, n7);
            return;
        }
        if (s != null) {
            String substring = s;
            int index;
            // Text containing '\n' (char 10) is drawn one line at a time, each line lower than the
            // last by ascent plus spacing. The loop draws every line but the last, which the
            // switch below draws. Example: "A\nB" draws "A", moves down, and leaves "B" in
            // substring.
            if ((index = s.indexOf(10)) != -1) {
                String line = s.substring(0, index);
                while (true) {
                    switch (n7) {
                        case 1: {
                            // Anchor 17 is HCENTER|TOP at the cell middle, 20 is LEFT|TOP after
                            // cellPadding, and 24 is RIGHT|TOP at cellPadding from the right edge.
                            mFont.drawString(graphics, line, n + n6 / 2, n2, 17);
                            break;
                        }
                        case 4: {
                            mFont.drawString(graphics, line, n + this.cellPadding, n2, 20);
                            break;
                        }
                        case 8: {
                            mFont.drawString(graphics, line, n + n6 - this.cellPadding, n2, 24);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    n2 += mFont.getAscent() + mFont.getSpacing();
                    final int start = index + 1;
                    if ((index = s.indexOf(10, start)) == -1) {
                        substring = s.substring(start);
                        break;
                    }
                    line = s.substring(start, index);
                }
            }
            switch (n7) {
                case 1: {
                    mFont.drawString(graphics, substring, n + n6 / 2, n2, 17);
                    break;
                }
                case 4: {
                    mFont.drawString(graphics, substring, n + this.cellPadding, n2, 20);
                    return;
                }
                case 8: {
                    mFont.drawString(graphics, substring, n + n6 - this.cellPadding, n2, 24);
                    return;
                }
                default: {
                    break;
                }
            }
        }
    }
}
