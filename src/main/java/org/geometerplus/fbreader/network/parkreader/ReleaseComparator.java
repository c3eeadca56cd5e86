/*
 * Orders publications in one of two modes picked by the sortMode passed at construction: 0
 * compares titles ignoring case, 1 groups by release count and then by date. Date mode looks up
 * each publication's id in releaseGroups. Publications with two or more releases go ahead of
 * single-release ones. Within the same kind, the publish date of the first listed release decides,
 * newest first.
 */
package org.geometerplus.fbreader.network.parkreader;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.geometerplus.fbreader.network.NetworkBook;
import org.geometerplus.fbreader.network.NetworkPublication;

/**
 * Orders NetworkPublication items. releaseGroups must map every compared source id to a non-empty List of
 * NetworkBook, or the casts and get(0) fail.
 */
class ReleaseComparator implements Comparator {
	private HashMap releaseGroups;
	private final int sortMode;

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareItems((NetworkPublication) lhs, (NetworkPublication) rhs);
	}
	
	ReleaseComparator(HashMap releaseGroups, int sortMode) {
		this.releaseGroups = releaseGroups;
		this.sortMode = sortMode;
	}

	public int compareItems (NetworkPublication lhs, NetworkPublication rhs){
		// Any sortMode other than 0 or 1 leaves -1, so every pair compares as "less".
		int result = -1;
		switch (sortMode) {
		case 0:
			result = compareByTitle(lhs, rhs);
			break;
		case 1:
			result = compareByDate(lhs, rhs);
			break;
		}
		return result;
	}
	
	private int compareByTitle(NetworkPublication lhs, NetworkPublication rhs) {
		return lhs.title.compareToIgnoreCase(rhs.title);
	}

	// Sources with several releases go first, then the newest first release
	private int compareByDate(NetworkPublication lhs, NetworkPublication rhs) {
		int result;
		if (!isSingleRelease(lhs) && isSingleRelease(rhs)) {
			result = -1;
		} else if (isSingleRelease(lhs) && !isSingleRelease(rhs)) {
			result = 1;
		} else {
			// If either date fails to parse as yyyy-MM-dd, the pair compares as equal (0).
			DateFormat dtFmt = new SimpleDateFormat("yyyy-MM-dd");
			Date lhsDate;
			try {
				lhsDate = dtFmt.parse(firstReleaseInfo(lhs).publishDate);
				Date rhsDate = dtFmt.parse(firstReleaseInfo(rhs).publishDate);
				// Comparing rhs to lhs reverses the natural order: if lhs is dated later, the
				// result is negative and lhs sorts first.
				result = rhsDate.compareTo(lhsDate);
			} catch (ParseException e) {
				e.printStackTrace();
				result = 0;
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private boolean isSingleRelease(NetworkPublication item) {
		// Fewer than two entries, including an empty list, counts as a single release.
		return ((List<NetworkBook>) releaseGroups.get(item.id)).size() < 2; 
	}
	
	@SuppressWarnings("unchecked")
	private SortedNetworkItem firstReleaseInfo(NetworkPublication item) {
		// Only element 0 of the group supplies the date.
		return new SortedNetworkItem(((List<NetworkBook>) releaseGroups.get(item.id)).get(0), item.title, item.description);
	}
}
