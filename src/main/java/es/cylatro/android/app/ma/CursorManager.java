/*
 * Moves accessibility focus through the active window's node tree, forward or back, by a count of
 * focusable nodes. The public move methods go through seek to seekSet. seekSet reads the current
 * focus with getAccessibilityFocus and walks one step at a time with getNodeFrom, counting only
 * nodes that pass isFocusable, then asks the service to focus the result. searchLevel is shared
 * state for the forward walk, and getNodeFrom resets it before each step.
 */
package es.cylatro.android.app.ma;

import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

public class CursorManager {

	/**
	 * getNodeFrom walks forward only for DIRECTION_FORWARD; any other value walks back.
	 */
	private static final int DIRECTION_FORWARD = 2;
	private static final int DIRECTION_BACK = 1;

	/**
	 * seek handles only SEEK_SET; any other operation returns false.
	 */
	private static final int SEEK_END = 2;
	private static final int SEEK_START = 1;
	private static final int SEEK_SET = 3;

	
	/**
	 * The sign picks the direction and the absolute value is how many focusable nodes to pass, so
	 * -5 walks back past five focusable nodes.
	 */
	private static final int SEEK_SET_STEP_BACK = -1;
	private static final int SEEK_SET_STEP_FORWARD = 1;
	private static final int SEEK_SET_STEP_PAGE_BACK = -5;
	private static final int SEEK_SET_STEP_PAGE_FORWARD = 5;
	
	/**
	 * Zero lets the forward walk descend into the current node; each climb to a parent raises it
	 * so that parent's subtree is not entered again.
	 */
	private int searchLevel = 0;
	
	private MAAccessibilityService accessibilityService;
	
	public CursorManager(MAAccessibilityService service) {
		accessibilityService = service;
	}	

	public boolean movePrevious() {
		return seek(SEEK_SET, SEEK_SET_STEP_BACK);
	}
	public boolean movePreviousPage() {
		return seek(SEEK_SET, SEEK_SET_STEP_PAGE_BACK);
	}
	public boolean moveNext() {
		return seek(SEEK_SET, SEEK_SET_STEP_FORWARD);
	}
	public boolean moveNextPage() {
		return seek(SEEK_SET, SEEK_SET_STEP_PAGE_FORWARD);
	}
	
	private boolean seek(int operation, int nElements) {
		boolean bRet = false;
		
		switch (operation) {
		case SEEK_SET:
			bRet = seekSet(nElements);
			break;
		default:
			break;
		}
		
		return bRet;
	}

	/**
	 * Tries the first focusable node inside current, then the next sibling (or that sibling's
	 * first child), then climbs and repeats from the parent.
	 */
	private AccessibilityNodeInfo getNodeForwardFrom(AccessibilityNodeInfo current) {
		if (current == null) {
			return null;
		} else if (searchLevel == 0 && current.getChildCount() > 0) {
			// When current is focusable, starting at child 0 keeps getFirstFocusableNode from
			// returning current itself.
			AccessibilityNodeInfo info = isFocusable(current) ? getFirstFocusableNode(current.getChild(0)) : getFirstFocusableNode(current);
			if (info != null) {
				return info;
			}
		}
		
		AccessibilityNodeInfo parent = null;
		// An exception from getParent counts as having no parent, so the walk ends with null.
		try {
			parent = current.getParent();
		} catch(Exception e) {}
		
		if (parent == null) {
			return null;
		} else {
			int i;
			// If current is not among the children, i ends at the child count and the code takes
			// the climbing branch.
			for ( i = 0; i < parent.getChildCount(); i++ ) {
				AccessibilityNodeInfo child = parent.getChild(i);
				if (child.equals(current)) {
					break;
				}
			}
			
			if(i < parent.getChildCount() - 1) {
				AccessibilityNodeInfo ret = parent.getChild(i + 1);
				// This node is not checked here; seekSet skips it when it is not focusable and
				// walks on from it.
				if(ret.getChildCount() > 0) {
					return ret.getChild(0);
				}
				return parent.getChild(i+1);
			} else {
				searchLevel++;
				return getNodeForwardFrom(current.getParent());
			}
		}
	}
	
	/**
	 * Tries the previous sibling's deepest last descendant or that sibling, and at the first child
	 * it returns the parent.
	 * It never descends from current itself and does not touch searchLevel.
	 */
	private AccessibilityNodeInfo getNodeBackFrom(AccessibilityNodeInfo current) {
		if (current == null) {
			return null;
		}
		
		AccessibilityNodeInfo parent = current.getParent();
		
		if (parent == null) {
			return null;
		} else {
			// If current is not found, i equals the child count, so the last child is used as the
			// previous sibling.
			int i;
			for ( i = 0; i < parent.getChildCount(); i++ ) {
				AccessibilityNodeInfo child = parent.getChild(i);
				if (child.equals(current)) {
					break;
				}
			}
			
			if(i > 0) {
				AccessibilityNodeInfo ret = parent.getChild(i - 1);
				while(ret.getChildCount() > 0) {
					ret = ret.getChild(ret.getChildCount() - 1);
				}
				return ret;
			} else {
				return parent;
			}
		}
	}
	

	private AccessibilityNodeInfo getNodeFrom(AccessibilityNodeInfo current,
			int direction) {
		// Each step starts at level zero, so the forward walk may descend into the node it starts
		// from.
		searchLevel = 0;
		return (direction == DIRECTION_FORWARD) ? getNodeForwardFrom(current): getNodeBackFrom(current);
	}

	private boolean isFocusable(AccessibilityNodeInfo node) {
		boolean bRet = false;
		
		// Containers with no text or description fail this test unless they are a SeekBar, so the
		// walk passes over them.
		if(node.isVisibleToUser() && (node.getContentDescription() != null || node.getText() != null || node.getClassName().toString().compareTo("android.widget.SeekBar") == 0)) {
			bRet = true;
		}
		
		return bRet;
	}

	private boolean seekSet(int nElements) {
		boolean bRet = false;
		int direction;
		AccessibilityNodeInfo nextNodeToFocus = null;

		direction = (nElements >= 0) ? DIRECTION_FORWARD : DIRECTION_BACK;

		AccessibilityNodeInfo currentNode = getAccessibilityFocus();

		// With no usable focus, focus goes to the first focusable node and nElements is ignored.
		if (currentNode == null) {
			currentNode = getFirstFocusableNode(accessibilityService.getRootInActiveWindow());
			bRet = setAccessibilityFocus(currentNode, false);
		} else if (currentNode != null) {
			getAccessibilityFocus();
			AccessibilityNodeInfo tempNode = getAccessibilityFocus();
			int nIter =  Math.abs(nElements);
			// Non-focusable nodes still become the next starting point, but only focusable ones
			// lower nIter. A null result stops early, so a page move near the end stops on the
			// last focusable node found. If none was found, the node that had focus gets it again.
			while(nIter > 0) {
				nextNodeToFocus = getNodeFrom(tempNode, direction);
				if(nextNodeToFocus == null) break;
				if(isFocusable(nextNodeToFocus)) {
					// The replaced node is released, and non-focusable intermediates are released
					// unless they are currentNode.
					currentNode.recycle();
					currentNode = nextNodeToFocus;
					nIter--;
				} else if (tempNode != currentNode) {
					tempNode.recycle();
				}
				tempNode = nextNodeToFocus;
			}
			bRet = setAccessibilityFocus(currentNode, false);
			
			if(!bRet) {
				Log.d("MATOUCH", "Error setting accessibility focus to " + currentNode.toString());
			}
			
			try {				
				currentNode.recycle();
			} catch (Exception e) {}
		}

		return bRet;
	}

	public boolean setAccessibilityFocus(AccessibilityNodeInfo nodeInfo, boolean bSilent) {
		// A null node returns false without calling the service.
		if (nodeInfo == null) {
			return false;
		}
		
		return accessibilityService.setAccessibilityFocus(nodeInfo, bSilent);
	}

	/**
	 * Checks the node, then its direct children, then descends only into child 0. A leaf is
	 * returned even when it is not focusable, so any non-null root gives a non-null result. With
	 * children A (no text) and B (text), B wins before A is entered.
	 */
	public AccessibilityNodeInfo getFirstFocusableNode(AccessibilityNodeInfo rootNode) {
		if (rootNode == null)
			return null;
		
		if (isFocusable(rootNode)) {
			return rootNode;
		}
		
		for (int i=0; i < rootNode.getChildCount(); i++) {
			AccessibilityNodeInfo child = rootNode.getChild(i);
			if (isFocusable(child)) {
				// The checked child is released and a new copy is fetched by the same index.
				child.recycle();
				return rootNode.getChild(i);
			}
		}
	
		if (rootNode.getChildCount() > 0)
			return getFirstFocusableNode(rootNode.getChild(0));
		
		return rootNode;
	}

	/**
	 * Returns the focused node only when it is visible to the user, otherwise null, which makes
	 * seekSet restart from the first focusable node.
	 */
	public AccessibilityNodeInfo getAccessibilityFocus() {
		AccessibilityNodeInfo info = null;
		AccessibilityNodeInfo rootNode = accessibilityService.getRootInActiveWindow();
		
		if (rootNode != null) {
			AccessibilityNodeInfo accFocus = rootNode.findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY);
			
			if (accFocus != null && accFocus.isVisibleToUser()) {
				rootNode.recycle();
				accFocus.recycle();
				// The focus is looked up again from a new root after both earlier nodes are
				// released.
				info = accessibilityService.getRootInActiveWindow().findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY);
			} else if (accFocus != null) {
				accFocus.recycle();
			}
		}

		return info;
	}
}
