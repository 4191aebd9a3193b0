package AlsaTor;

import java.util.LinkedList;

/**
 *  Linked list class to hold Base_Links
 */
class LList 
{   
 	protected LList() {}

	private LinkedList llL = new LinkedList();
	/**
	 * 0-based index of the current node, or -1 when there is none. Public positions returned by
	 * the methods are 1-based, and 0 means not found or failed.
	 */
	int curr = -1;


	// 1. List managment methods
	//  add, delete, find, size, reset, curr, next, prev
	// ==========================================
	
	protected int Add_To_Tail (Base_Link element)
	{
		// Invalidating curr forces Add_Node to append. The return value is then the new count.
		this.curr = -1;		// Make sure current is invalid
		return Add_Node(element);
	}

	protected int Add_Node (Base_Link element)
	{
		if (this.curr == -1)
		{
			this.llL.addLast(element);
			return this.llL.size();
		}

		// Inserts before the current node and leaves curr on the new node, so Curr() returns it.
		llL.add(this.curr, element);
		return this.curr + 1;
	}

	protected int Del_Node ()
	{
		if (this.curr == -1)
		{	// Invalid index
			return 0;
		}
		
		this.llL.remove(this.curr);
		// After a delete there is no current node until a reset.
		this.curr = -1;
		return 1;
	}

	protected int Del (Base_Link element)
	{
		int nIndex = Find(element);
		if (nIndex == 0)
			return 0;	// Not found

		// Make the found entry current and delete it
		this.curr = nIndex - 1;
		return Del_Node();
	}

	protected int Find (Base_Link element)
	{
		// indexOf returns -1 when absent, so not found becomes 0.
		return this.llL.indexOf(element) + 1;
	}

	protected void Clear()
	{
		this.llL.clear();
		this.curr = -1;
	}
	
	protected int Count()
	{
		return this.llL.size();
	}

	protected void Reset_To_Head()
	{
		this.curr = (this.llL.size() > 0 ? 0 : -1);
	}

	protected void Reset_To_Tail ()
	{
		// An empty list gives -1, meaning no current node.
		this.curr = this.llL.size() - 1;
	}

	protected Base_Link Curr()
	{
		if (this.curr == -1)
			return null;
		else
			return (Base_Link)this.llL.get(this.curr);
	}
	
	protected void Next()
	{
		if (this.curr == -1)
			return;

		// Moving past the tail wraps to the head. Prev wraps the other way.
		this.curr++;
		if (this.curr >= this.llL.size())
			this.curr = 0;
	}

	protected void Prev()
	{
		if (this.curr == -1)
			return;

		this.curr--;
		if (this.curr < 0)
			this.curr = this.llL.size() - 1;
	}

}
