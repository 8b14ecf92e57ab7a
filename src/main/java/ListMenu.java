/*
 * Lays out and paints a scrolling, selectable menu: an optional header image and title, a subtitle
 * bar, an optional icon with a label and a selectable "more" line, a list of items marked with
 * ">>", and an optional footer. Screen width, fonts and colours are static fields that must be set
 * before a menu is built, because the constructor and setCaption measure text with them.
 * setCaption precomputes each item's height and wraps long labels. paint then records each item's
 * y and the view bounds, which clampScroll later uses to keep the selection visible. handleKeys
 * moves the selection when there are items and scrolls the content otherwise.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ListMenu
{
    public static int screenWidth;
    public static int lineHeight;
    public static MFont textFont;
    public static MFont smallFont;
    public static int headerColor;
    public static MFont titleFont;
    public static int highlightColor;
    private final Image headerImage;
    private final String headerText;
    private final String subtitleText;
    private Image itemIcon;
    private WrappedText iconLabel;
    private String moreText;
    private ItemBox moreBox;
    private boolean iconTopAligned;
    private String caption;
    private int itemCount;
    private int textAreaWidth;
    /**
     * -1 selects the "more" line. It becomes -1 only when a more text is given, and setCaption
     * leaves -1 in place.
     */
    private int selectedIndex;
    private String[] items;
    /**
     * Stays null unless some label needs wrapping. Once created, only the entries for wrapped
     * labels are filled.
     */
    private Vector[] wrappedItems;
    /**
     * Heights are set in setCaption, while x and y are set during paint. clampScroll therefore
     * depends on a paint having run.
     */
    private ItemBox[] itemBoxes;
    private WrappedText footer;
    /**
     * Top of the clipped scrolling region, recorded by paint along with viewHeight.
     */
    private int viewTop;
    /**
     * Height of everything painted from viewTop down in the last paint. scrollDown stops once the
     * offset reaches contentHeight - viewHeight.
     */
    private int contentHeight;
    private int scrollOffset;
    private int viewHeight;

    ListMenu(Image headerImage, String headerText, String subtitleText)
    {
        this.headerImage = headerImage;
        this.headerText = headerText;

        if(subtitleText != null)
        {
            // Each pass keeps 4 fewer characters of the original text and adds "...". For example,
            // a 30-character subtitle becomes 26 characters plus "...", then 22 plus "...", and so
            // on until smallFont measures it within screenWidth.
            int cut = subtitleText.length() - 4;

            // Shorten the subtitle until it fits the screen width
            while(smallFont.measureWidth(subtitleText) > screenWidth)
            {
                subtitleText = (new StringBuffer()).append(subtitleText.substring(0, cut)).append("...").toString();
                cut -= 4;
            }
        }

        this.subtitleText = subtitleText;
    }

    final void setIcon(Image image, WrappedText label, boolean aligned)
    {
        setIconWithMore(image, label, null, aligned);
    }

    final void setIconWithMore(Image image, WrappedText label, String more, boolean aligned)
    {
        itemIcon = image;
        iconLabel = label;
        moreText = more;

        if(moreText != null)
        {
            selectedIndex = -1;
            // The "more" box sits right of the icon along its bottom edge and is one title-font
            // ascent plus 3 pixels high. Setting selectedIndex to -1 makes that line the first
            // selection.
            moreBox = new ItemBox(itemIcon.getWidth(), itemIcon.getHeight() - titleFont.getAscent() - 3, screenWidth - itemIcon.getWidth(), titleFont.getAscent() + 3);
        }

        iconTopAligned = aligned;
    }

    final void setItems(String[] labels)
    {
        setCaption(null, labels);
    }

    final void setCaption(String title, String[] labels)
    {
        caption = title;
        // Leaves room on the left for the ">>" marker plus 2 pixels on each side. paint draws item
        // text starting at screenWidth minus this width.
        textAreaWidth = (screenWidth - titleFont.measureWidth(">>")) - 2 - 2;

        // A -1 selection (the "more" line) survives new items. Any other selection returns to the
        // first item.
        if(selectedIndex != -1)
            selectedIndex = 0;

        itemCount = labels.length;
        items = labels;
        itemBoxes = new ItemBox[itemCount];
        wrappedItems = null;

        int fontHeight = titleFont.getAscent();
        
        for(int index = 0; index < itemCount; index++)
        {
            itemBoxes[index] = new ItemBox(0, 0, 0, 0);
            itemBoxes[index].width = screenWidth;

            if(titleFont.measureWidth(labels[index]) > textAreaWidth)
            {
                if(wrappedItems == null)
                    wrappedItems = new Vector[itemCount];

                wrappedItems[index] = titleFont.wrapText(labels[index], textAreaWidth);
                // An item is one title-font ascent per line plus 8 pixels of padding, so a label
                // wrapped into 3 lines is 3 * ascent + 8 tall.
                itemBoxes[index].height = wrappedItems[index].size() * fontHeight + 8;
            } else
            {
                itemBoxes[index].height = fontHeight + 8;
            }
        }

    }

    /**
     * An out-of-range index gives an empty string rather than throwing.
     */
    final String getItem(int i)
    {
        if(i >= 0 && i < items.length)
            return items[i];

        return "";
    }

    final void setFooter(WrappedText text)
    {
        footer = text;
    }

    final int getItemCount()
    {
        return itemCount;
    }

    /**
     * The header and subtitle are drawn outside the clip and never scroll. The return value is top
     * + height regardless of what was drawn.
     */
    final int paint(Graphics g, int top, int height, int width)
    {
        int y = top;

        if(headerImage != null)
        {
            g.drawImage(headerImage, 0, y, 20);
            textFont.drawString(g, headerText, 2, y + headerImage.getHeight(), 36);
            y += headerImage.getHeight();
            g.setColor(0);
            g.drawLine(0, y, screenWidth, y);
            y++;
        }

        if(subtitleText != null)
        {
            g.setColor(headerColor);
            g.fillRect(0, y, screenWidth, smallFont.getAscent() + 2);
            smallFont.drawString(g, subtitleText, screenWidth / 2, y + 2, 17);
            y += smallFont.getAscent() + 2;
            g.setColor(0);
            g.drawLine(0, y, screenWidth, y);
        }

        int scroll = scrollOffset;
        int indent = 0;
        int textX = screenWidth - textAreaWidth;

        int clipX;
        int clipY;
        int clipHeight;
        int clipWidth;

        // With iconTopAligned, the icon and its "more" line are drawn above the clipped region and
        // stay still. Otherwise they are drawn inside it and move with the scroll.
        if(iconTopAligned)
        {
            if(itemIcon != null)
            {
                g.drawImage(itemIcon, 0, y, 20);
                iconLabel.paintAt(g, itemIcon.getWidth() + 2, y + 3, 20);

                if(moreText != null)
                {
                    if(selectedIndex == -1)
                    {
                        g.setColor(highlightColor);
                        g.fillRect(moreBox.x, y + moreBox.y, moreBox.width, moreBox.height);
                        g.setColor(0);
                        g.drawLine(moreBox.x, y + moreBox.y, moreBox.x + moreBox.width, y + moreBox.y);
                    }

                    titleFont.drawString(g, (new StringBuffer()).append(">>").append(moreText).toString(), moreBox.x + 3, y + itemIcon.getHeight() - 1, 36);
                }

                y += itemIcon.getHeight();
                g.setColor(0);
                g.drawLine(0, y, screenWidth, y);
            }

            viewTop = y;
            viewHeight = (top + height) - y;
            // The caller's clip is saved here and restored at the end, so drawing after this menu
            // is not confined to the list region.
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipHeight = g.getClipHeight();
            clipWidth = g.getClipWidth();
            g.setClip(0, viewTop, screenWidth, viewHeight);
        } else
        {
            viewTop = y;
            viewHeight = (top + height) - y;
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipHeight = g.getClipHeight();
            clipWidth = g.getClipWidth();
            g.setClip(0, viewTop, screenWidth, viewHeight);

            if(itemIcon != null)
            {
                g.drawImage(itemIcon, 0, y - scroll, 20);
                iconLabel.paintLines(g, itemIcon.getWidth() + 2, y + 3, scroll, 20);

                if(moreText != null)
                {
                    if(selectedIndex == -1)
                    {
                        g.setColor(highlightColor);
                        g.fillRect(moreBox.x, y + moreBox.y - scroll, moreBox.width, moreBox.height);
                        g.setColor(0);
                        g.drawLine(moreBox.x, y + moreBox.y - scroll, moreBox.x + moreBox.width, y + moreBox.y - scroll);
                    }

                    titleFont.drawString(g, (new StringBuffer()).append(">>").append(moreText).toString(), moreBox.x + 3, ((y + itemIcon.getHeight()) - 1) - scroll, 36);
                }

                y += itemIcon.getHeight();
                g.setColor(0);
                g.drawLine(0, y - scroll, screenWidth, y - scroll);
            }
        }

        if(items != null)
        {
            if(caption != null)
            {
                smallFont.drawString(g, caption, 1, (y + 2) - scroll, 20);
                y += smallFont.getAscent() + 2;
            }

            for(int index = 0; index < itemCount; index++)
            {
                // Positions are stored without the scroll; it is subtracted only when drawing.
                // This lets clampScroll compare them with viewTop directly.
                ItemBox box = itemBoxes[index];
                itemBoxes[index].x = 0;
                itemBoxes[index].y = y;

                if(index == selectedIndex)
                {
                    g.setColor(highlightColor);
                    g.fillRect(0, y - scroll, box.width, box.height);
                    g.setColor(0);
                    g.drawLine(0, y - scroll, screenWidth, y - scroll);
                    g.drawLine(0, (y + box.height) - scroll, screenWidth, (y + box.height) - scroll);
                }

                titleFont.drawString(g, ">>", 2, (y + 4) - scroll, 20);

                if(wrappedItems != null && wrappedItems[index] != null)
                    titleFont.drawLines(g, wrappedItems[index], textX, (y + 4) - scroll, lineHeight, 20);
                else
                    titleFont.drawString(g, items[index], textX, (y + 4) - scroll, 20);

                y += itemBoxes[index].height;
            }
        }

        // paintLines returns the footer's full laid-out height, so contentHeight includes all of
        // it.
        if(footer != null)
            y += footer.paintLines(g, 1, y + 3, scroll, 20);

        contentHeight = y - viewTop;
        g.setClip(clipX, clipY, clipWidth, clipHeight);

        return top + height;
    }

    final int getSelectedIndex()
    {
        return selectedIndex;
    }

    /**
     * Up and down move the selection when items exist and scroll by 10 pixels otherwise. The
     * result is -2 in every case.
     */
    final int handleKeys(int key, int gameAction, int leftSoftKey, int rightSoftKey, int upKey, int downKey, int leftKey, int rightKey, 
            int fireKey)
    {
        if(key == upKey)
        {
            if(items != null)
                selectPrevious();
            else
                scrollUp();
        } else
        if(key == downKey)
            if(items != null)
                selectNext();
            else
                scrollDown();

        return -2;
    }

    private void scrollUp()
    {
        // Steps back by at most 10, so the offset never drops below 0. For example, an offset of 6
        // becomes 0.
        if(scrollOffset > 0)
           scrollOffset -= Math.min(10, scrollOffset);
    }

    private void scrollDown()
    {
        // Steps by 10 while the offset is below contentHeight - viewHeight, as measured in the
        // last paint.
        if(scrollOffset < contentHeight - viewHeight)
           scrollOffset += 10;
    }

    private void selectPrevious()
    {
        // Not bounded here. Moving above the first entry leaves an out-of-range index, which
        // clampScroll resolves.
        selectedIndex--;
        clampScroll();
    }

    private void selectNext()
    {
        if(selectedIndex < itemCount - 1)
            selectedIndex++;

        clampScroll();
    }

    /**
     * An index outside the items resets the scroll to 0 and selects the "more" line if there is
     * one, else item 0. Going up from item 0 reaches -1 (the "more" line), a further up stays at
     * -1, and selectNext from -1 gives item 0.
     */
    private void clampScroll()
    {
        if(selectedIndex < 0 || selectedIndex >= itemCount)
        {
            scrollOffset = 0;

            if(moreText != null)
                selectedIndex = -1;
            else
                selectedIndex = 0;

            return;
        }

        ItemBox box = itemBoxes[selectedIndex];
        int itemTop = box.y;
        int itemBottom = box.y + box.height;
        int viewBottom = viewTop + viewHeight;

        // Moves the offset just enough to bring the item's top or bottom into view. For example,
        // with viewTop 40, viewHeight 100, offset 0 and an item from y 150 to 170, the bottom 170
        // is past 140, so the offset becomes 30.
        if(itemTop - scrollOffset < viewTop)
            scrollOffset = itemTop - viewTop;
        else
        if(itemBottom - scrollOffset > viewBottom)
            scrollOffset = itemBottom - viewBottom;

        // Keeps the view from scrolling above the start of the content.
        if(scrollOffset < 0)
           scrollOffset = 0;
    }

    /**
     * False only at offset 0 with the first selectable entry chosen: the "more" line when a more
     * text exists, else item 0.
     */
    public final boolean hasAbove()
    {
        if(scrollOffset == 0 && (moreText != null ? selectedIndex == -1 : selectedIndex == 0))
            return false;
        else
            return true;
    }

    /**
     * With items, true until the last item is selected. Without items, true while scrolling down
     * is still possible.
     */
    public final boolean hasBelow()
    {
        if(items != null ? selectedIndex != itemCount - 1 : scrollOffset < contentHeight - viewHeight)
            return true;
        else
            return false;
    }
}
