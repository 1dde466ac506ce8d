package com.belrabex.boopsie.unsw.Graphics;

import java.util.Stack;
import java.util.Vector;

/**
 * A node of the parsed tree of a decor string's parenthesised attributes. The grammar:
 * <pre>
 * decor := item*
 * item  := word | '(' word item* ')'
 * word  := a run of characters other than white space, '(' and ')'
 * </pre>
 * A word alone is a leaf whose TID is the word; a parenthesised item is a node whose TID is its
 * first word and whose children are the items after it. So
 * "(bg #336699)(fg #ffffff)(font (bold true)(size 18))(fit (height true))" gives a root with the
 * children bg, fg, font and fit; fit's child is height, whose first child is the leaf true.
 * A string that breaks the grammar (unbalanced parentheses, a '(' without a word) gives no tree.
 */
public class ParenNode
{
	private final String mTID;
	final Vector<ParenNode> mChildren = new Vector<ParenNode>();

	ParenNode(String sTID)
	{
		mTID = sTID;
	}

	public ParenNode firstChild()
	{
		return mChildren.isEmpty() ? null : mChildren.elementAt(0);
	}

	public String TID()
	{
		return mTID;
	}

	/**
	 * Parses the items of s as this node's children; false if s breaks the grammar.
	 */
	boolean parse(String s)
	{
		Stack<ParenNode> stack = new Stack<ParenNode>();
		ParenNode pn = this;
		// bOpen means a '(' was read and its word not yet; the next item must be that word.
		boolean bOpen = false;
		int i = 0;
		while (i < s.length())
		{
			char ch = s.charAt(i);
			if (ch == '(')
			{
				if (bOpen)
				{
					// "((" is a '(' without a word.
					return false;
				}
				bOpen = true;
				++i;
			} else if (ch == ')')
			{
				// A ')' right after '(', or with no node open, is unbalanced.
				if (bOpen || stack.isEmpty())
				{
					return false;
				}
				// Goes back to the node that holds the one just closed.
				pn = stack.pop();
				++i;
			} else if (Character.isWhitespace(ch))
			{
				++i;
			} else
			{
				int ixEnd = i;
				// A word ends at a parenthesis or white space, so "(bg red)" gives the word "red"
				// without the ')'.
				while (ixEnd < s.length() && "()".indexOf(s.charAt(ixEnd)) == -1 && !Character.isWhitespace(s.charAt(ixEnd)))
				{
					++ixEnd;
				}
				ParenNode child = new ParenNode(s.substring(i, ixEnd));
				pn.mChildren.addElement(child);
				// A word right after '(' becomes the open node, and later items go under it until
				// its ')'.
				if (bOpen)
				{
					stack.push(pn);
					pn = child;
					bOpen = false;
				}
				i = ixEnd;
			}
		}
		// An unclosed '(' leaves bOpen set or the stack non-empty, so "(bg red" gives false.
		return !bOpen && stack.isEmpty();
	}
}
