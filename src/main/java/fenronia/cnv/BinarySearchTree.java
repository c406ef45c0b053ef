package fenronia.cnv;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the trees that BinaryNode.search walks.
 */
public class BinarySearchTree {

	public BinarySearchTree() {
	}

	/*
	 * Build a binary search tree, given a sorted list.
	 * 
	 * @param intervalList A list of transcripts, sorted by start position.
	 * @param maxLeafSize The max. number of elements in a leaf.
	 * @return root The root node of the BinaryTree.
	 */
	public BinaryNode constructTree(ArrayList<Transcript> intervalList, int maxLeafSize, int minDifference) {
		// The list must be sorted by start. A leaf may exceed maxLeafSize when no split leaves a
		// gap of minDifference, because the whole remaining list then becomes that leaf.
		return _constructTree(intervalList, maxLeafSize, minDifference, 0);
	}

	/*
	 * @param intervalList A list of transcripts, sorted by start position.
	 * @param maxLeafSize The max. number of elements in a leaf.
	 * @param dp The depth of the recursive call.
	 */
	private BinaryNode _constructTree(ArrayList<Transcript> intervalList, int maxLeafSize, int minDifference, int dp) {

		/* Flag this node as root node (dp = 0) or not */
		boolean isRoot = dp == 0;

		/* Termination case */
		if (intervalList.size() <= maxLeafSize) {
			return new BinaryNode(null, null, intervalList, isRoot, true);
		}
		
		ArrayList<Integer> starts = new ArrayList<Integer>();
		ArrayList<Integer> stops = new ArrayList<Integer>();
		for (int i=0; i<intervalList.size(); i++) {
			starts.add(intervalList.get(i).start);
			stops.add(intervalList.get(i).stop);
		}

		/* Split element */
		int split = (int) Math.floor(intervalList.size() / 2) ;

		/* Check if nearest neighbour is at least minDifference away from middle neighbour */
		int d = 1;
		// Probes split points outward from the middle: for 12 elements, 6, 5, 7, 4, 8 and so on.
		// It stops once the neighbours at split-1 and split are more than minDifference apart.
		int sign = - 1;
		while (stops.get(split-1) >= (starts.get(split) - minDifference)) {
			
			split += sign * d;
			d += 1;
			sign = sign * -1;
			
			// Running off either end means no probed split had such a gap. Because split stays
			// between 1 and size-1, both halves are non-empty and each recursion shrinks the list.
			if (split < 1 || split == intervalList.size()) {
				return new BinaryNode(null, null, intervalList, isRoot, true);
			}
		}

		/* If smallest distance between a stop element and a start element < minDifference,
		 * then this list of intervals is too dense and we should continue as a leaf */
		if (this.min(starts.subList(split, starts.size())) - this.max(stops.subList(0, split)) < minDifference) {
			// The loop compares only neighbours, and a long interval further left can still reach
			// past the split. So the gap is rechecked against all left stops and all right starts.
			return new BinaryNode(null, null, intervalList, isRoot, true);
		}

		/* Fill left and right list, based on split element */
		ArrayList<Transcript> leftList = new ArrayList<Transcript>();
		ArrayList<Transcript> rightList = new ArrayList<Transcript>();
		for (int i=0; i<split; i++) {
			leftList.add(intervalList.get(i));
		}
		for (int i=split; i<intervalList.size(); i++) {
			rightList.add(intervalList.get(i));
		}

		/* Recursively traverse */
		BinaryNode l = _constructTree(leftList, maxLeafSize, minDifference, dp+1);
		// The node value is the first start of the right half, which matches the >= test in
		// search.
		BinaryNode r = _constructTree(rightList, maxLeafSize, minDifference, dp+1);

		/* Create a node with split element */
		return new BinaryNode(l, r, starts.get(split), isRoot, false);

	}

	/*
	 * Get minimum int value from a (sub)List of ints.
	 */
	private int min(List<Integer> subList) {
		
		int min = Integer.MAX_VALUE;
		for (int i : subList) {
			if (i < min) {
				min = i;
			}
		}
		return min;
	}

	/*
	 * Get maximum int value from a (sub)List of ints.
	 */
	private int max(List<Integer> subList) {
		
		int max = 0;
		for (int i : subList) {
			if (i > max) {
				max = i;
			}
		}
		return max;
		
	}

}
