/*
 * Orders FriendsInfo entries by their sort letters as strings, placing each "#" entry after all
 * others; two "#" entries compare equal.
 */
package com.neusoft.Map.ShareFriends;

import java.util.Comparator;

public class PinyinComparator implements Comparator<FriendsInfo>
{

	public int compare(FriendsInfo o1, FriendsInfo o2)
	{

		if (o2.getSortLetters().equals("#"))
		{
			return o1.getSortLetters().equals("#") ? 0 : -1;
		}
		else if (o1.getSortLetters().equals("#"))
		{
			return 1;
		}
		else
		{
			return o1.getSortLetters().compareTo(o2.getSortLetters());
		}

	}
}
