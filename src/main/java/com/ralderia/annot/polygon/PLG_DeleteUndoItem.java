/*
 * Reverses a polygon, polyline or cloud delete by reusing the add item's static posting helpers
 * with the roles swapped. Redo after running out of memory works the same way.
 */
package com.ralderia.annot.polygon;

/**
 * Undo item of a deleted polygon, polyline or cloud: undo creates it again from the values saved
 * here, redo deletes it.
 */
class PLG_DeleteUndoItem extends PLG_UndoItem
{
	private static final long serialVersionUID = 1L;

	@Override
	public boolean undo()
	{
		return PLG_AddUndoItem.postAdd(this);
	}

	@Override
	public boolean redo()
	{
		return PLG_AddUndoItem.postDelete(this);
	}

	@Override
	public boolean redoForOOM()
	{
		return redo();
	}
}
