package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * This class implements the framework for a paged interactive browser.
 * Methods are provided to handle paging and inter-page navigation.
 */
public final class PageBrowser extends PageView
{
  private Vector[] pages;
  /**
   * Holds pairs of (pageIndex, selectedIndex), one pair per forward step, above a root pair of
   * zeros that back never pops.
   */
  private IntStack indexStack;
  /**
   * Runs parallel to the index stack: one item per forward step, above a null root entry.
   */
  private Stack historyStack;

  public int depth;
  public int pageIndex;
  public int pendingAction;
  
  int pendingSteps;

  private boolean ready;

/**
 * ctor
 * 
 * @param p  array of pages
 */
  public PageBrowser(Vector[] p)
  {
    indexStack = new IntStack(20);
    historyStack = new Stack();
    ready = false;

    pages = p;

    indexStack.push(0);
    indexStack.push(0);
    historyStack.push(null);
    // Browsing starts on page 1, so pages[1] must exist; the root pair leaves the index stack at
    // size 2.
    pageIndex = 1;
    depth = 1;
    pendingAction = 0;
    pendingSteps = 0;
    super.setItems(pages[pageIndex]);
    ready = true;
  }

/**
 * reset the state of the browser
 */
  public final void reset()
  {
    super.clear();
    // Until the constructor sets ready, only the view is cleared.
    if (!ready) return;

    indexStack.size = 0;
    indexStack.push(0);
    indexStack.push(0);
    historyStack.removeAllElements();
    historyStack.push(null);
    currentItem = null;
    pageIndex = 1;
    depth = 1;
    pendingAction = 0;
    pendingSteps = 0;
    super.setItems(pages[pageIndex]);
  }

/**
 * return the number of pages in the view
 *
 * @return the page count
 */
  public final int getPageCount()
  {
    return pageCount;
  }

/**
 * utility method to find the selected item
 */
  private void selectPage()
  {
    if ((pages[pageIndex]==null) || (pages[pageIndex].size()<=0))
    {
      currentItem = null;
    }
    else
    {
      if (selectedIndex>=pages[pageIndex].size())
        selectedIndex = pages[pageIndex].size()-1;

      currentItem = pages[pageIndex].elementAt(selectedIndex);
    }
  }

/**
 * peek the previous page index stored on the index stack
 *
 * @param offset  not used
 */
  public final int peekIndex(int offset)
  {
    // This is the page index of the last pushed pair, the page the current one was entered from.
    return indexStack.values[indexStack.size-2];
  }

/**
 * return the index at some level back in history
 *
 * @param l  level to return index from
 */
  public final int getIndexAt(int l)
  {
    if (l==0) 
      return selectedIndex;
 
    // Level l reads the selectedIndex of the l-th pair from the top: with size 4 and l=1 that is
    // values[3].
    return indexStack.values[indexStack.size-(l<<1)+1];
  }

/**
 * get the item at some level back in history
 *
 * @param l  level to return item
 */
  public final Object getHistoryItem(int l)
  {
    if (l==0) 
      return currentItem;

    // Level 1 is the item that was chosen to open the current page.
    return historyStack.elementAt(historyStack.size()-l);
  }

/**
 * main update routine for page browser
 *
 * @return 1, 2 (next page) or 3 (back) as reported by the view,
 *         0 otherwise or on error
 */
  public final int navigate()
  {
    try 
    {
      int keyResult;

      //** next page
      if (pendingAction==1)
      {
        pendingAction = 0;

        Object o = pages[pageIndex].elementAt(selectedIndex);
      
        int nextPage = 0;
        if (o instanceof Item) nextPage = ((Item)o).nextPage;
        else nextPage = ((Actor)o).nextPage;

        if (nextPage>0)
        {
          indexStack.push(pageIndex);
          indexStack.push(selectedIndex);
          historyStack.addElement(o);
          depth++;
         
          pageIndex = nextPage;
          selectedIndex = 0;
          super.setItems(pages[pageIndex]);  
          selectPage();
          super.scrollY = 0;
          super.scrollMax = pageCount;
          super.rebuild();
        }
      }
       
      //** back
      do // allows test for multi key back while back pending
      {
        if (pendingAction==-1)
        {
          pendingAction = 0;

          // Size 2 means only the root pair is left, so back on the first page does nothing.
          if (indexStack.size>2)
          {
            depth--;
            int i = indexStack.pop();     // selectedIndex
            pageIndex = indexStack.pop(); // prev pageIndex
            historyStack.pop();
            super.setItems(pages[pageIndex]);
            if ((i<0) || (i>(pages[pageIndex].size())))
              selectedIndex = pages[pageIndex].size()-1;
            else
              selectedIndex = i;
            // selectPage clamps selectedIndex to the page size and clears currentItem for an empty
            // or null page.
            selectPage();
            super.scrollY = 0;
            super.scrollMax = pageCount;
            super.rebuild();
          }
        }
        // Each remaining step becomes another back action: all but the last are taken within this
        // call, and the last is left pending for the next one.
        if (pendingSteps>0)
        {
          pendingAction = -1;
          pendingSteps--;
        }
      } while (pendingSteps>0);

      keyResult = super.handleInput();
      if (keyResult==1)
        return 1;
      else if (keyResult==2)
      {
        pendingAction = 1;
        return 2;
      }
      else if (keyResult==3)
      {
        pendingAction = -1;
        return 3;
      }
      else
        return 0;
    }
    catch (Exception e) { }
    return 0;
  }

/**
 * draw the page
 *
 * @param o  scene
 * @param g  graphics context
 * @param pageStartX  top left x to start drawing
 * @param pageStartY  top left y to start drawing
 */
  public final void paintPage(Scene o, Graphics g, int pageStartX, int pageStartY)
  {       
    super.drawPage(o, g, pageStartX, -1, -1, pageStartY, -1);
  }
}
