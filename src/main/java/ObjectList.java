/**
 * 可自动扩容的对象列表，无同步操作
 */
final class ObjectList {
	/**
	 * The backing array starts with 25 slots; only the first size entries are in use.
	 */
	private Object[] elements;
	private int size;
	private int growStep;

	ObjectList(Menu menu) {
		this.growStep = 10;
		this.elements = new Object[25];
	}

	public final int size() {
		return this.size;
	}

	/**
	 * When the array is full, it grows by growStep (10), or doubles if growStep is not positive; a
	 * full 25-slot array becomes 35.
	 */
	public final void add(final Object o) {
		final int size = this.size + 1;
		final int length = this.elements.length;
		if (size > length) {
			final Object[] old = this.elements;
			int capacity;
			if ((capacity = ((this.growStep > 0) ? (length + this.growStep) : (length << 1))) < size) {
				capacity = size;
			}
			System.arraycopy(old, 0, this.elements = new Object[capacity], 0, this.size);
		}
		this.elements[this.size++] = o;
	}

	/**
	 * Ignores n and always overwrites slot 0. Throws if the list is empty.
	 */
	public final void setFirst(final Object o, final int n) {
		if (this.size <= 0) {
			throw new ArrayIndexOutOfBoundsException(new StringBuffer().append(0).append(" >= ").append(this.size).toString());
		}
		this.elements[0] = o;
	}

	public final void clear() {
		// Used slots are nulled so the list no longer holds references to removed objects.
		for (int i = 0; i < this.size; ++i) {
			this.elements[i] = null;
		}
		this.size = 0;
	}

	public final Object get(final int n) {
		// Only the upper bound is checked; a negative n fails at the array access itself.
		if (n >= this.size) {
			throw new ArrayIndexOutOfBoundsException(new StringBuffer().append(n).append(" >= ").append(this.size).toString());
		}
		return this.elements[n];
	}
}
