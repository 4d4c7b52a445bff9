/*
 * Keeps the word lists the interpreter searches, in priority order, and the list new definitions
 * go into.
 */
package org.milevan.forth;

public class Dictionary {
    private WordList searchOrder[] 	= null;
    private WordList current		= null;

    public void setSearchOrder(WordList[] list) {
        // Copies the caller's array so later changes to it do not alter the order; getSearchOrder
        // still hands out the stored array itself.
        this.searchOrder = new WordList[list.length];
        System.arraycopy(list, 0, this.searchOrder, 0, list.length);
    }

    public WordList[] getSearchOrder() {
	return this.searchOrder;
    }

    public XT search(String name) {
        XT xt = null;
        // Lists are tried first to last and the first hit wins, so a word in an earlier list hides
        // one of the same name later; setSearchOrder must run first.
        for (WordList wordlist : this.searchOrder) {
            xt = wordlist.search(name);
            if (xt != null) {
                break;
            }
        }

        return xt;
    }
    
    public String search(XT xt) {
        String name = null;
        
        for (WordList wordlist : this.searchOrder) {
            name = wordlist.search(xt);
            if (name != null) {
                break;
            }
        }
        
        return name;
    }

    public WordList setCurrent(WordList wordlist) {
	WordList old = this.current;
        this.current = wordlist;
        
        return old;
    }
    
    public WordList getCurrent() {
        return this.current;
    }

    public void add(XT xt) {
        // Requires setCurrent to have set a list.
        this.current.add(xt);
    }
    
}
