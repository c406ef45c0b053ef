package fenronia.cnv;

import java.util.ArrayList;

/**
 * Internal nodes carry a split value and two children. Leaves carry a transcript list and leave
 * value at 0.
 */
public class BinaryNode {

	public BinaryNode left;
	public BinaryNode right;
	public int value;

	public boolean isRoot;
	public boolean isLeaf;
	public ArrayList<Transcript> element;
	
	/*
	 * Constructor.
	 * 
	 * @param left A child node.
	 * @param right A child node.
	 * @param value Tree dependent.
	 * @param isRoot Boolean indicating if this node is the tree's root node.
	 * @param isLeaf Boolean indicating if this node is a leaf node
	 */
	public BinaryNode(BinaryNode left, BinaryNode right, int value, boolean isRoot, boolean isLeaf) {
		this.value = value;
		this.left = left;
		this.right = right;
		this.isRoot = isRoot;
		this.isLeaf = isLeaf;
	}

	/*
	 * Constructor.
	 * 
	 * @param left A child node.
	 * @param right A child node.
	 * @param elements A list of node elements.
	 * @param isRoot Boolean indicating if this node is the tree's root node.
	 * @param isLeaf Boolean indicating if this node is a leaf node
	 */
	public BinaryNode(BinaryNode left, BinaryNode right, ArrayList<Transcript> elements,
			boolean isRoot, boolean isLeaf) {

		this.element = elements;
		this.left = left;
		this.right = right;
		this.isRoot = isRoot;
		this.isLeaf = isLeaf;

	}

	/*
	 * Search the binary tree for an element.
	 * 
	 * @param value The value to search with.
	 */
	public ArrayList<Transcript> search(int value) {
	
		// A leaf returns its whole list, unfiltered, so callers must test each interval
		// themselves.
		if (isLeaf) {
			return element;
		}
		
		/* Navigate search */
		if (value >= this.value) {
			// Ties go right because the split value is the smallest start in the right subtree.
			// Non-leaf nodes need both children set.
			return right.search(value);
		}
		else {
			return left.search(value);
		}
		
	} /* search(...) */

} /* class BinaryNode */
