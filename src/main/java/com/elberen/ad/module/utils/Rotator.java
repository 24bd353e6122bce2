/*
 * Round-robin selector over a list that each get advances by one. An item that is itself a Rotator
 * is resolved through its own get, so rotators can be nested.
 */
package com.elberen.ad.module.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class Rotator<E>
{
	private int idx;
	private List<E> list;

	public final void setList(List<E> list) throws Exception
	{
		if (list==null)
		{
			throw new Exception("list is null");
		}
		this.list = null;
		this.list = list;
	}

	public final List<E> getList()
	{
		if (this.list == null)
		{
			this.list = new ArrayList<>();
		}
		return this.list;
	}

	@SuppressWarnings("unchecked")
	public final Object get()
	{
		Object obj = null;

		if (this.list != null && this.list.size() > 0)
		{
			try
			{
				obj = this.list.get(idx%this.list.size());
				if (obj instanceof Rotator)
				{
					obj = ((Rotator<E>)obj).get();
				}
			}
			catch (Exception ex)
			{
				Log.e("Rotator", "Unable to get item idx: " + idx + ", num items: " + this.list.size(), ex);
			}
			finally
			{
				// The cursor moves even when the lookup throws, so a failing item is skipped next
				// time. For example, with 3 items idx cycles 0, 1, 2, 0.
				idx = ++idx % this.list.size();
			}
		}
		return obj;
	}

	public final void reset()
	{
		try
		{
			if (this.list != null)
			{
				this.list.clear();
			}
		}
		catch (Exception ex)
		{
			// do nothing
		}
	}
}
