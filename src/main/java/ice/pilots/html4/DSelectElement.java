/*
 * Implements a form select element whose options are its child option elements, including options
 * inside children with name id 62. The element exposes them as an HTMLCollection (the element
 * itself) and to scripts through name lookup. firstDOption, nextDOption and optionChildOrNull form
 * the single traversal that every index, count, search and submit step goes through. Selection
 * changes end in notifySelectionObservers, which either fires document event 18 (for changes from
 * the GUI) or tells the painter to refresh. Script access maps a name through toDynamicId to a
 * positive field id or a negative method id, and names that map to 0 fall through to the
 * superclass.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLSelectElement;

public class DSelectElement extends FormTypeElement
                         implements HTMLSelectElement, HTMLCollection {

    /**
     * Field ids are positive and method ids negative; the dispatch methods use the sign alone to
     * tell them apart, so new ids must keep it.
     */
    private static final int Field_disabled = 1;
    private static final int Field_form = 2;
    private static final int Field_length = 3;
    private static final int Field_multiple = 4;
    private static final int Field_options = 5;
    private static final int Field_selectedIndex = 6;
    private static final int Field_size = 7;
    private static final int Field_tabIndex = 8;
    private static final int Field_type = 9;
    private static final int Field_value = 10;

    private static final int Method_add = -1;
    private static final int Method_blur = -2;
    private static final int Method_focus = -3;
    private static final int Method_item = -4;
    private static final int Method_namedItem = -5;
    private static final int Method_remove = -6;
	
	protected DSelectElement(DDocument owner, int nameId) {
		super(owner, nameId);
	}

	/**
	 * The painter comes from the document's object pool and may be null, for example before the
	 * element is shown.
	 */
	SelectPainter getSelectPainter() {
		return (SelectPainter)doc.pilot.objectPool.getNodePainter(this);
	}

	void sendDomChangeEvent() {
		doc.processEvent(18, this);
	}

	// painter updates its gui
	void updateGuiSelection() {
		SelectPainter painter = getSelectPainter();
		if (painter != null) {
			painter.onOptionSelectionChange();
		}
	}

	/**
	 * A change from the GUI is already on screen and only needs to reach the DOM as an event; a
	 * change from code needs the painter to redraw instead.
	 */
	void notifySelectionObservers(boolean calledFromGui) {
		if (calledFromGui) {
			sendDomChangeEvent();
		} else {
			updateGuiSelection();
		}
	}
	
	/**
	 * When the multiple attribute is set and attribute 100 is absent, attribute 100 is given the
	 * value "3".
	 */
	void setAttributes(int[] names, String values[], int count) {
		super.setAttributes(names, values, count);
		if (getMultiple() && getAttribute(100) == null) {
			setAttribute(100, "3");
		}
	}
	
	public String getType() {
		return "select";
	}
	
	/* Internals */
	
	public DOptionElement getSelectedDOption() {
		// Returns the first selected option in tree order. Reading it has a side effect: in single
		// mode with nothing selected, the first option becomes selected.
		DOptionElement firstOpt = firstDOption();
		DOptionElement opt = firstOpt;
		while (opt != null && !opt.getSelected()) {
			opt = nextDOption(opt);
		}
		
		// if no option is selected and this is not multiple choice,
		// make first option selected and return it...
		if (opt == null && !getMultiple() && firstOpt != null) {
			firstOpt.do_setSelected(true);
			opt = firstOpt;
		}
		
		return opt;
	}
    
	/**
	 * For example, with options A, B and C and only C selected, the loop stops at C with i = 2.
	 * With nothing selected, single mode selects the first option and returns 0, while multiple
	 * mode returns -1.
	 */
	public int getSelectedIndex() {
		DOptionElement firstOpt = firstDOption();
		DOptionElement opt = firstOpt;
		int i = 0;
		while (opt != null && !opt.getSelected()) {
			opt = nextDOption(opt);
			i++;
		}
		
		// if no option is selected and this is not multiple choice,
		// make first option selected and return 0...
		if (opt == null) {
			i = -1;
			
			if (!getMultiple() && firstOpt != null) {
				firstOpt.do_setSelected(true);
				i = 0;
			}
		}
		
		return i;
	}

	public final void setSelectedIndex(int selectedIndex) {
		setSelectedIndex(selectedIndex, false);
	}
	
	public final void setSelectedIndexByUser(int selectedIndex) {
		setSelectedIndex(selectedIndex, true);
	}
 
	/**
	 * An index out of range selects nothing. A negative index never reaches 0 in getDOption's
	 * countdown, so it also gives null and the call does nothing.
	 */
	void setSelectedIndex(int selectedIndex, boolean calledFromGui) {
		DOptionElement opt = getDOption(selectedIndex);
		if (opt != null) {
			// deselect others
			boolean changed = false;
			
			// Single mode: the chosen option is set selected unless its selection_state is already
			// 1, and every other option is deselected unless its state is already 2. Observers are
			// told only if some state changed.
			if (!getMultiple()) {
				DOptionElement x = firstDOption();
				for (x = firstDOption(); x != null; x = nextDOption(x)) {
					if (x == opt) {
						if (x.selection_state != 1) {
							changed = true;
							x.do_setSelected(true);
						}
					} else {
						if (x.selection_state != 2) {
							changed = true;
							x.do_setSelected(false);
						}
					}
				}
			} else {
				// this is multiple-choice select -- just invert option state
				opt.do_setSelected(!opt.getSelected());
				changed = true;
			}

			if (changed) {
				notifySelectionObservers(calledFromGui);
			}
		}
	}

	/**
	 * In single mode, only a request to select is acted on: the previously selected option is
	 * cleared and opt is selected. A request to deselect changes nothing.
	 */
	void setOptionSelection(DOptionElement opt, boolean selected) {
		boolean changed = false;
		
		if (getMultiple()) {
			opt.do_setSelected(selected);
			changed = true;
		} else {
			if (selected) {
				DOptionElement old = getSelectedDOption();
				
				if (old != opt) {
					if (old != null) {
						old.do_setSelected(false);
					}
					
					opt.do_setSelected(true);
					changed = true;
				}
			}
		}

		if (changed) {
			notifySelectionObservers(false);
		}
	}

	/**
	 * In multiple mode this is the first selected option's value or text; it is null only when
	 * there are no options.
	 */
	public String getValue() {
		String val = null;
		DOptionElement opt = getSelectedDOption();
		if (opt != null) {
			val = opt.getValueOrText();
		}
		return val;
	}
	
	/**
	 * Changes the value of the selected option; it does not pick a different option.
	 */
	public void setValue(String value) {
		DOptionElement opt = getSelectedDOption();
		if (opt != null) {
			opt.setValue(value);
		}
	}

	public int getLength() {
		int count = 0;
		for (DOptionElement option = firstDOption();
			 option != null; option = nextDOption(option)) {
			count++;
		}
		return count;
	}
	
	/**
	 * For example, with 5 options and n = 3, the countdown hits 0 at the third option and the two
	 * after it are removed. With 2 options and n = 4, the walk ends with n = 2 and two empty
	 * options are appended. With n <= 0, every option is removed.
	 */
	public void setLength(int n) {
		boolean changed = false;
		if (n <= 0) {
			for ( ; ; ) {
				DOptionElement option = firstDOption();
				if (option == null) {
					break;
				}
				removeDChild(option);
				changed = true;
			}
		} else {
			DOptionElement option;
			for ( option = firstDOption (); option != null; option = nextDOption (option) ) {
				n--;
				if ( n == 0 ) {
					break;
				}
			}
			
			if ( option == null ) {
				if (n != 0) {
					appendEmptyOptions(n);
					changed = true;
				}
			} else {
				DOptionElement to_remove;
				while ( ( to_remove = nextDOption( option ) ) != null ) {
					removeDChild(to_remove);
				}
				changed = true;
			}
		}
	}
	
	/* Public access to options */
	
	public final Node item(int idx) {
		return getDOption(idx);
	}
	
	/**
	 * Counts along the option traversal, so idx 2 is the third option even when options are split
	 * across children with name id 62.
	 */
	public DOptionElement getDOption(int idx) {
		DOptionElement option = firstDOption();
		while (option != null && idx != 0) {
			option = nextDOption(option);
			idx--;
		}
		return option;
	}
	
	private void appendEmptyOption() {
		DOptionElement filler = (DOptionElement)doc.createElement(63);
		filler.setText("");
		appendDChild(filler);
	}
	
	private void appendEmptyOptions(int count) {
		while ( count-- > 0 ) {
			appendEmptyOption();
		}
	}
	
    public DOptionElement firstDOption() {
    	return optionChildOrNull( getFirstDChild() );
    }
    
    public DOptionElement nextDOption(DOptionElement option) {
    	if ( option.next == null ) {
    		DNode n = option.getParentDNode();
    		if ( n.getNameId() == 62 ) {
    			// last option of a group: continue after the group
    			return optionChildOrNull( n.next );
    		}
    		
    		return null;
    	}
    	
    	return optionChildOrNull( option.next );
    }
	
	/**
	 * Scans n and its following siblings and returns the first option found, looking inside
	 * name-id-62 elements along the way. It returns null when the siblings run out.
	 */
	private static DOptionElement optionChildOrNull(final DNode option_child) {
		DNode n = option_child;
		while ( n != null ) {
			if ( n instanceof DOptionElement ) {
				return ( DOptionElement )n;
			}
			
			// An element with name id 62 is searched for its first option; if it has none, the
			// search goes on to its siblings.
			if ( n.getNameId() == 62 ) {
				DOptionElement o = optionChildOrNull( n.first );
				if ( o != null ) return o;
			}
			
			n = n.next;
		}
		
		return null;		
	}
	
	/**
	 * Compares by identity, so an equal but different object gives -1.
	 */
	public int getOptionIndex(Object possible_option) {
		DOptionElement opt = firstDOption();
		int i = 0;
		while (opt != null) {
			if ( opt == possible_option ) {
				return i;
			}
			
			opt = nextDOption(opt);
			
			i++;
		}
		
		return -1;
	}
	
	/**
	 * Matches the first option whose attribute 50, or attribute 63 when 50 is absent, equals name
	 * exactly. It returns null if none matches.
	 */
	public Node namedItem(String name) {
		DOptionElement option = firstDOption();
		while (option != null) {
			String tmp = option.getAttribute(50);
			if (tmp == null) {
				tmp = option.getAttribute(63);
			}
			if (tmp != null && tmp.equals(name)) break;
			option = nextDOption(option);
		}
		return option;
	}
	
	/**
	 * A null option removes the one at index. An index past the end is padded with empty options
	 * first; for example, with 2 options and index 4, two fillers take places 2 and 3 and the
	 * option lands at 4.
	 */
	protected void setItem(int index, DOptionElement option) {
		if (option == null) {
			remove(index);
		} else {
			DOptionElement current = getDOption(index);
			if (current != null) {
				replaceDChild(option, current);
			} else {
				appendEmptyOptions(index - getLength());
				appendDChild(option);
			}
		}
	}	
	
	/* Dynamic implementation */
	
	public Object getSlot(String name, DynEnv env) {
		// Properties known to the superclass take priority; only then is the name tried as an
		// option name.
		Object result = super.getSlot(name, env);
		if (result == DynamicObject.NOT_FOUND) {
			result = namedItem(name);
			if (result == null) {
				result = DynamicObject.NOT_FOUND;
			}
		}
		return result;
	}
	
	public Object getSlot(int index, DynEnv env) {
		Object result = super.getSlot(index, env);
		if (result == DynamicObject.NOT_FOUND) {
			result = getDOption(index);
			if (result == null) {
				result = DynamicObject.NOT_FOUND;
			}
		}
		return result;
	}
	
	/**
	 * A null or an option goes through setItem, so assigning null at an index removes that option.
	 * Any other value is passed to the superclass.
	 */
	public void setSlot(int index, Object value, DynEnv env) {
		 value = env.toNative(value);
		 if (!(value instanceof DOptionElement) && value != null) {
		 	super.setSlot(index, value, env);
		 } else {
		 	setItem(index, (DOptionElement)value);
		 }
	}
	
    /**
     * Implemented by the object drawing this select, which is reached through getSelectPainter.
     */
    public interface SelectPainter extends ObjectPainter {
        public void onOptionSelectionChange();
        public void onOptionAttrChange(DOptionElement option, DAttr attr);
        public void onOptionStructChange();
    }
    
    /* HTMLSelectElement implementation */
    
    public HTMLCollection getOptions() {
    	// The element is its own option collection, so item, namedItem and getLength serve both
    	// interfaces.
    	return this;
    }
    
    public boolean getDisabled() {
    	// Presence of the attribute is the flag; setting false passes null for the value.
    	return getAttribute(38) != null;
    }
    
    public void setDisabled(boolean disabled) {
    	setAttribute(38, disabled ? "disabled" : null);
    }
    
    public boolean getMultiple() {
    	return getAttribute(62) != null;
    }

    public void setMultiple(boolean multiple) {
    	setAttribute(62, multiple ? "multiple" : null);
    }
    
	public int getSize() {
    	return 0;
    }
    
    public void setSize(int size) {
    }
    
    public int getTabIndex() {
    	return -1;
    }
    
    public void setTabIndex(int tabIndex) {    	
    }
    
    public void add(HTMLElement option, HTMLElement before) {
    	insertDChildBefore((DOptionElement)option, (DOptionElement)before);
    }
    
    /**
     * A negative or out-of-range index appends the option at the end.
     */
    private void script_add(DOptionElement option, int index) {
    	if (index >= 0) {
    		DOptionElement before = getDOption(index);
    		if (before != null) {
    			insertDChildBefore(option, before);
    			return;
    		}
    	}

    	appendDChild(option);
    }
    
    public void remove(int index) {
    	DOptionElement to_remove = getDOption(index);
    	if (to_remove != null) {
    		removeDChild(to_remove);
    	}
    }

    public void blur() {
    	doc.getDomView().processBlurCall(this);
    }
    
    public void focus() {
    	doc.getDomView().processFocusCall(this);
    }
    
    /**
     * A disabled select sends nothing. Otherwise each selected option adds one entry under the
     * element's server name, so a multiple select can send several.
     */
    void recordData(FormSubmitData data, Object submitSource) {
    	if (!getDisabled()) {
	    	for (DOptionElement option = firstDOption();
	    		 option != null; option = nextDOption(option)) {
	    		if (option.getSelected()) {
					data.appendData(getNameForServer(), fixValue(option.getValueOrText()));
				}
	    	}
    	}
    }    
    
    /**
     * Restores each option's default selection and refreshes the painter without firing a DOM
     * event.
     */
    void reset() {
    	for (DOptionElement opt = firstDOption();
    		 opt != null; opt = nextDOption(opt)) {
    		opt.setSelectionAsDefault();
    	}
    	updateGuiSelection();
    }
    
	/**
	 * A method name yields a wrapper that scripts can call later; a field name yields its current
	 * value.
	 */
	public Object getDynamicValue(String name, DynEnv env) {
		int id = toDynamicId(name);
		if (id < 0) { 
			// Method wrapper...
			return env.wrapMethod(this, name);
		}
		if (id > 0) {
			return getDynamicValue(id, env);
		}
		return super.getDynamicValue(name, env);
	}
    
	/**
	 * Method names cannot be assigned and give 2, the same result the field switch gives for
	 * fields it does not write (form, options, type).
	 */
	public int setDynamicValue(String name, Object value, DynEnv env) {
		int id = toDynamicId(name);
		if (id < 0) {
			return 2;
		}
		if (id > 0) {
			return setDynamicValue(id, value, env);
		}
		return super.setDynamicValue(name, value, env);
	}
    
	public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
		int id = toDynamicId(name);
		if (id < 0) {
			return execDynamicMethod(id, args, env);
		}
		return super.execDynamicMethod(name, args, env);
	}
    
    private Object getDynamicValue(int key_id, DynEnv env) {
        switch(key_id) {
            case Field_disabled: return env.wrapBoolean(getDisabled());
            case Field_form: return getDForm();
            case Field_length: return env.wrapInt(getLength());
            case Field_multiple: return env.wrapBoolean(getMultiple());
            case Field_options: return getOptions();
            case Field_selectedIndex: return env.wrapInt(getSelectedIndex());
            case Field_size: return env.wrapInt(getSize());
            case Field_tabIndex: return env.wrapInt(getTabIndex());
            case Field_type: return getType();
            case Field_value: return getValue();
        }
        return null;
    }
    
    private int setDynamicValue(int key_id, Object value, DynEnv env) {
        switch(key_id) {
            case Field_disabled: setDisabled(env.toBoolean(value)); return 1;
            case Field_length: setLength(env.toInt(value)); return 1;
            case Field_multiple: setMultiple(env.toBoolean(value)); return 1;
            case Field_selectedIndex: setSelectedIndex(env.toInt(value)); return 1;
            case Field_size: setSize(env.toInt(value)); return 1;
            case Field_tabIndex: setTabIndex(env.toInt(value)); return 1;
            case Field_value: setValue(env.toStr(value)); return 1;
        }
        return 2;
    }
    
    private Object execDynamicMethod(int method_id, Object args[], DynEnv env) {
        // The id is negated so that the cases can use the positive values of the method constants.
        switch(-method_id) {
            // One argument appends the option. A second argument that converts to a non-negative
            // integer is an index; otherwise it is taken as the option to insert before.
            case -Method_add: {
                DOptionElement element = (DOptionElement)env.toNative(args, 0);
                if (args.length <= 1) {
                    script_add(element, -1);
                    break;
                }
                long possibleIndex = env.toPossibleInt(args[1]);
                if (possibleIndex >= 0L) {
                    script_add(element, (int)possibleIndex);
                    break;
                }
                // second argument is the option to insert before
                DOptionElement before = (DOptionElement)env.toNative(args, 1);
                add(element, before);
                break;
            }
            case -Method_blur: blur(); break;
            case -Method_focus: focus(); break;
            case -Method_item: {
                Object arg = args[0];
					// A value usable as an index selects by position; anything else is looked up
					// as an option name.
					int index = env.nativeIndexTest(arg);
                if (index >= 0) {
                    return item(index);
                }
                return namedItem(env.toStr(arg));
            }
            case -Method_namedItem: return namedItem(env.toStr(args, 0));
            case -Method_remove: remove(env.toInt(args, 0)); break;
        }
        return env.wrapVoid();
    }
    
	/**
	 * Narrows by length and then by first character to one candidate, then compares the whole
	 * name; the identity test skips equals for the same string instance. For example, "value"
	 * (length 5, 'v') gives Field_value, while "valve" fails the compare and gives 0.
	 */
	private static int toDynamicId(String name) {
		int id = 0; String guess = null;
		switch(name.length()) {
			case  3:          guess = "add"            ; id = Method_add; break;
			case  4: switch(name.charAt(0)) {
			    case 'b':     guess = "blur"           ; id = Method_blur; break;
	            case 'f':     guess = "form"           ; id = Field_form; break;
	  			case 'i':     guess = "item"           ; id = Method_item; break;
	            case 's':     guess = "size"           ; id = Field_size; break;
	            case 't':     guess = "type"           ; id = Field_type; break;
 			} break;
 			case  5: switch(name.charAt(0)) {
	            case 'f':     guess = "focus"          ; id = Method_focus; break;		
	            case 'v':     guess = "value"          ; id = Field_value; break;
			} break;
 			case  6: switch(name.charAt(0)) {
	            case 'l':     guess = "length"         ; id = Field_length; break;			    
	            case 'r':     guess = "remove"         ; id = Method_remove; break;
				} break;
	 		case  7:          guess = "options"        ; id = Field_options; break;
	 		case  8: switch(name.charAt(0)) {
	 		    case 'd':     guess = "disabled"       ; id = Field_disabled; break;
	            case 'm':     guess = "multiple"       ; id = Field_multiple; break;
    		    case 't':     guess = "tabIndex"       ; id = Field_tabIndex; break;	 		    
			} break;
	 		case  9:          guess = "namedItem"      ; id = Method_namedItem; break;	 		
	 		case 13:          guess = "selectedIndex"  ; id = Field_selectedIndex; break;
		}
		if (guess != null && (guess == name || guess.equals(name))) return id;
		return 0;
	}
    
}
