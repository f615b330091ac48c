/*
 * A single shared store that loads puzzle templates from PuzzleResDao by theme id and window
 * count, caches each theme's list, and keeps a current position per theme, where -1 means nothing
 * is chosen yet. selectData(int) must run for a theme before getCurrData, getPreData or
 * getNextData, which return null for an unknown theme or an empty list. Navigation skips entries
 * whose isLocal is false and stores the index it lands on. The lock flag lets the previous and
 * next searches wrap around the list, and release empties both caches.
 */
package com.dw.bcamera.photopuzzle;

import com.dw.bcamera.engine.dao.PuzzleResDao;
import com.dw.bcamera.template.ThemeDataNew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 保存模板数据, 以及分页数据的内部位置
 */
class PuzzleTemplateMgr
{
	/**
	 * Created on the first getInstance call and then reused.
	 */
	private static PuzzleTemplateMgr mInstance;
	
	/**
	 * Filter for DB queries; a theme's list is cached under its id alone, so changing this does
	 * not reload lists already cached.
	 */
	private int mWindowCount;
	
	/**
	 * Map<themeId, list<ThemeDataNew>>
	 * 
	 * 保存由相同themeId的模板
	 */
	private Map<Integer, List<ThemeDataNew>> mDataMap;
	
	/**
	 * Map<themeId, (position in list<ThemeDataNew>)>
	 * 
	 * 保存由相同themeId的模板当前所取位置
	 */
	private Map<Integer, Integer> mIdxMap;
	
	public static PuzzleTemplateMgr getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new PuzzleTemplateMgr();
		}
		return mInstance;
	}
	
	public void release()
	{
		mDataMap.clear();
		mIdxMap.clear();
	}
	
	public void setWindowCount(int windowCount)
	{
		mWindowCount = windowCount;
	}
	
	private PuzzleTemplateMgr()
	{
		mDataMap = new HashMap<Integer, List<ThemeDataNew>>();
		mIdxMap = new HashMap<Integer, Integer>();
	}
	
	public List<ThemeDataNew> selectData(int themeId)
	{
		// findKey scans the keys for an equal int value, which matches a plain map lookup by id.
		Integer key = findKey(mDataMap.keySet(), themeId);
		if (key == null)
		{
			// Loads only on the first request for a theme; later calls return the cached list.
			mDataMap.put(themeId, queryDB(themeId, mWindowCount));
			
			// -1: nothing selected yet
			mIdxMap.put(themeId, -1);
			
			key = findKey(mDataMap.keySet(), themeId);
		}
		
		return mDataMap.get(key);
	}
	
	/**
	 * Goes straight to the DB each time, with no caching and no effect on the per-theme index.
	 */
	public ArrayList<ThemeDataNew> selectData(long resId)
	{
		return queryDB(resId);
	}
	
	public void updateData(ThemeDataNew data)
	{
		PuzzleResDao.Instance().update(data);
	}
	
	public void setSelectIndex(int themeId, int index)
	{
		// Has no effect for a theme not yet loaded through selectData.
		Integer key = findKey(mIdxMap.keySet(), themeId);
		if (key != null)
		{
			mIdxMap.put(key, index);
		}
	}
	
	/**
	 * 获取当前模板
	 */
	public ThemeDataNew getCurrData(int themeId, boolean find)
	{
		Integer key = findKey(mDataMap.keySet(), themeId);
		if (key == null)
		{
			return null;
		}
		
		Integer key2 = findKey(mIdxMap.keySet(), themeId);
		if (key2 == null)
		{
			return null;
		}
		
		List<ThemeDataNew> data = mDataMap.get(key);
		if (data.isEmpty())
		{
			return null;
		}
		ThemeDataNew dataNew = null;
		int index = mIdxMap.get(key2);
		// A -1 position starts the search at 0; it scans forward without wrapping, e.g. size 3
		// with entries 0 and 1 not local lands on 2, and returns null if no local entry lies
		// ahead.
		index = index == -1 ? 0 : index;
		dataNew = data.get(index);
		
		while (!dataNew.isLocal)
		{
			index += 1;
			
			if (index == data.size())
			{
				return null;
			}
			
			dataNew = data.get(index);
		}
		
		mIdxMap.put(key2, index);
		
		return dataNew;
	}
	
	/**
	 * 获取上一个模板
	 */
	public ThemeDataNew getPreData(int themeId, boolean lock, boolean find)
	{
		Integer key = findKey(mDataMap.keySet(), themeId);
		if (key == null)
		{
			return null;
		}
		Integer key2 = findKey(mIdxMap.keySet(), themeId);
		if (key2 == null)
		{
			return null;
		}
		List<ThemeDataNew> data = mDataMap.get(key);
		if (data.isEmpty())
		{
			return null;
		}
		int index = mIdxMap.get(key2);
		index -= 1;
		// Going back from 0 returns null unless lock is set, in which case it wraps to the last
		// entry.
		if (index < 0)
		{
			if (!lock)
			{
				return null;
			}
			index = data.size() - 1;
		}
		
		// Remembers where the search began so that a full loop with no local entry ends in null
		// instead of looping forever.
		int index2 = index;
		ThemeDataNew dataNew = data.get(index);
		
		// The search can reach the currently selected entry again, e.g. size 4 at 0 with lock,
		// where 3 is not local, checks 3, 2, 1, 0 in turn.
		while (!dataNew.isLocal)
		{
			if (index == 0)
			{
				if (!lock)
				{
					return null;
				}
				index = data.size() - 1;
			}
			else
			{
				index -= 1;
			}
			
			if (index == index2)
			{
				return null;
			}

			dataNew = data.get(index);
		}

		mIdxMap.put(key2, index);
		
		return dataNew;
	}
	
	public ThemeDataNew getNextData(int themeId, boolean lock, boolean find)
	{
		Integer key = findKey(mDataMap.keySet(), themeId);
		if (key == null)
		{
			return null;
		}
		Integer key2 = findKey(mIdxMap.keySet(), themeId);
		if (key2 == null)
		{
			return null;
		}
		List<ThemeDataNew> data = mDataMap.get(key);
		if (data.isEmpty())
		{
			return null;
		}
		int index = mIdxMap.get(key2);
		index += 1;
		// Passing the end returns null unless lock is set; index % size is then 0, wrapping to the
		// first entry.
		if (index == data.size())
		{
			if (!lock)
			{
				return null;
			}
			index %= data.size();
		}
		
		int index2 = index;
		ThemeDataNew dataNew = data.get(index);

		while (!dataNew.isLocal)
		{
			index += 1;
			if (index == data.size())
			{
				if (!lock)
				{
					return null;
				}
				index %= data.size();
			}
			// A full loop back to the starting point means no local entry exists, so the search
			// returns null.
			if (index == index2)
			{
				return null;
			}
			
			dataNew = data.get(index);
		}
		
		mIdxMap.put(key2, index);
		
		return dataNew;
	}
	
	private Integer findKey(Set<Integer> keys, int key)
	{
		Iterator<Integer> it = keys.iterator();
		while (it.hasNext())
		{
			Integer i = it.next();
			if (i.intValue() == key)
			{
				return i;
			}
		}
		return null;
	}
	
	/**
	 * 根据themeId获取列表
	 */
	private ArrayList<ThemeDataNew> queryDB(int themeId, int windowCount)
	{
		ArrayList<ThemeDataNew> data = PuzzleResDao.Instance().queryPuzzleResListByTypeAndWinCount(themeId, windowCount);
		// A null DB result becomes an empty list, so callers can rely on isEmpty instead of null
		// checks.
		if (data == null)
		{
			data = new ArrayList<ThemeDataNew>();
		}
		return data;
	}
	
	/**
	 * 根据id获取列表
	 */
	private ArrayList<ThemeDataNew> queryDB(long id)
	{
		ArrayList<ThemeDataNew> data = PuzzleResDao.Instance().queryPuzzleResList("resId", String.valueOf(id));
		if (data == null)
		{
			data = new ArrayList<ThemeDataNew>();
		}
		return data;
	}
}
