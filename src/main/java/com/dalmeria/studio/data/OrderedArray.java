package com.dalmeria.studio.data;

import android.util.SparseArray;

/**
 * A dense list stored in a SparseArray under keys 0..size-1, with a cursor that starts at -1,
 * before the first item.
 */
public class OrderedArray<E> {
	private final SparseArray<E> mSparseArray = new SparseArray<E>();
	private int mPointer = -1;

	public final int getPointerPosition() {
		return mPointer;
	}

	public final E get(int position) throws Exception{
		validate(position);
		return mSparseArray.get(position);
	}

	public final E get() throws Exception {
		validate(mPointer);
		return get(mPointer);
	}

	/**
	 * Validation happens before the move, so a failed next() or prev() leaves the pointer
	 * unchanged.
	 */
	public final E next() throws Exception {
		validate(mPointer + 1);
		return get(++mPointer);
	}
	
	public final E prev() throws Exception {
		validate(mPointer - 1);
		return get(--mPointer);
	}

	public final void remove(int position) throws Exception {
		int size = validate(position);

		// Each later item shifts one key to the left, then pop() drops the now duplicated last
		// key.
		for (int i = position; i < size - 1; i++){
			mSparseArray.put(i, get(i + 1));
		}

		pop();
	}

	public final void put(E item, int position) throws Exception {
		// Validating position - 1 means the valid positions are 0..size, where size appends;
		// position 0 needs no check, so it also serves an empty array.
		int size = position == 0 ? size() : validate(position - 1);
		for (int i = size; i > position; i--){
			mSparseArray.put(i, get(i - 1));
		}

		mSparseArray.put(position, item);
	}

	/**
	 * Throws on an empty array, because validate(-1) fails.
	 */
	public final E pop() throws Exception {
		int size = validate(size() - 1);
		E item = get(size - 1);
		mSparseArray.remove(size - 1);
		return item;
	}

	public final void push(E item){
		mSparseArray.put(size(), item);
	}

	public final int size(){
		return mSparseArray.size();
	}

	protected final int validate(int position) throws Exception {
		int size = size();

		if (position < 0 || position >= size){
			throw new Exception("Position: " + position + "; size: " + size);
		}

		return size;
	}

	public final OrderedArray<E> truncateForward() throws Exception {
		// Drops every item after the pointer. With the pointer at -1, the whole array is cleared.
		if (mPointer < size() - 1){
			return removeRange(mPointer + 1, size() - 1);
		}
		return this;
	}

	/**
	 * Remove range and shift keys to left.<br><br><b>This function is NOT recursive</b>
	 *
	 * @param start
	 * @param end
	 * @return this
	 */
	public final OrderedArray<E> removeRange(int start, int end) throws Exception {
		// Both ends are inclusive and must exist. Each slot from start on takes the item range keys
		// ahead and the last range keys are removed. For example, size 5 with removeRange(1, 2)
		// moves 3 to 1 and 4 to 2.
		int size = validate(start);
		validate(end);
		int range = end - start + 1;

		for (int i = start; i < size; i++){
			int sindex = i + range;
			if (i + range < size){
				mSparseArray.put(i, mSparseArray.get(sindex));
			} else {
				mSparseArray.remove(i);
			}
		}

		return this;
	}

	@Override
	public String toString() {
		int size = size();
		StringBuilder string = new StringBuilder("OrderedArray (" +
				"pointer: " + mPointer + " / " + size + ")\n");

		try {
			for (int i = 0; i < size(); i++){
				// An exception from any item stops the listing there. What was appended so far is
				// still returned.
				string.append("\n\t" + i + ": " + get(i).toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return string.toString();
	}
}
