/*
 * Finds stored names whose toneless pinyin resembles a query's. A name is stripped of symbols and
 * expanded into every combination of its characters' readings, and each combination is reduced by
 * fuzzy spelling rules to a key; contactIndex maps each key to the contacts that produce it.
 * loadContacts or loadContactsSync fills the index, and searchContact then builds keys for the
 * query the same way. It prefers contacts that share an exact reading and otherwise falls back to
 * keys that contain a query key.
 */
package com.evrovan.speech.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class FuzzyMatching {
	private static final String TAG = FuzzyMatching.class.getSimpleName();

	/**
	 * Fuzzy spelling rules, tried by applyFuzzyRules in the insertion order the LinkedHashMap
	 * keeps.
	 */
	private static final Map<String, String> fuzzyReplacements;
	private static final HanyuPinyinOutputFormat pinyinFormat = new HanyuPinyinOutputFormat();

	/**
	 * Concurrent map and sets because loadContacts fills them on a background thread.
	 */
	private Map<String, Set<InnerContact>> contactIndex = new ConcurrentHashMap<String, Set<InnerContact>>();

	static {
		fuzzyReplacements = new LinkedHashMap<String, String>();
		fuzzyReplacements.put("zh", "z");
		fuzzyReplacements.put("sh", "s");
		fuzzyReplacements.put("ch", "c");
		fuzzyReplacements.put("ing", "in");

		fuzzyReplacements.put("iong", "in");
		fuzzyReplacements.put("ang", "an");
		fuzzyReplacements.put("ong", "en");
		fuzzyReplacements.put("eng", "en");

		fuzzyReplacements.put("l", "n");
		fuzzyReplacements.put("k", "g");
		fuzzyReplacements.put("r", "n");
		fuzzyReplacements.put("h", "f");

		// Readings without tones let the same syllable in different tones compare equal.
		pinyinFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	}

	public static String removeSymbols(String string) {
		if (!TextUtils.isEmpty(string)) {
			// Keeps ASCII digits and letters and the CJK range, then lowercases; null or empty
			// input comes back unchanged.
			return string.replaceAll("[^0-9a-zA-Z\\u4E00-\\u9FA5]", "")
					.toLowerCase();
		}

		return string;
	}

	private String applyFuzzyRules(String string) {
		if (!TextUtils.isEmpty(string)) {
			StringBuffer sb = new StringBuffer(string);
			for (String ruleKey : fuzzyReplacements.keySet()) {
				String ruleValue = fuzzyReplacements.get(ruleKey);
				// Only the first occurrence of each rule is replaced, in order: "heng" becomes
				// "hen" by eng→en and then "fen" by h→f, and "zhang" becomes "zang" and then
				// "zan".
				int ruleKeyIndex = sb.indexOf(ruleKey);
				if (ruleKeyIndex != -1)
					sb.replace(ruleKeyIndex, ruleKeyIndex + ruleKey.length(),
							ruleValue);
			}
			string = sb.toString();
		}
		return string;
	}

	public interface ResultListener {
		public void onSuccess();

		public void onError();
	}

	public void loadContacts(final List<String> contacts,
			final ResultListener rListener) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Clearing first makes a reload replace the old index; the listener runs on this
				// worker thread, and a search made before onSuccess may see a partly filled index.
				contactIndex.clear();
				for (String contact : contacts) {
					indexContact(contact);
				}
				if (rListener != null) {
					rListener.onSuccess();
				}
			}
		}).start();
	}

	public void loadContactsSync(final List<String> contacts) {
		contactIndex.clear();
		for (String contact : contacts) {
			indexContact(contact);
		}
	}

	/**
	 * Files one InnerContact per fuzzy key. InnerContact keeps Object equality, so a name loaded
	 * twice is stored as two objects, while searchContact still returns it as one string; returns
	 * true if at least one key was filed.
	 */
	private boolean indexContact(String contact) {
		Map<String, InnerContact> entries = buildContactEntries(contact);
		if (entries != null) {
			boolean indexed = false;
			for (String key : entries.keySet()) {
				Set<InnerContact> hits = contactIndex.get(key);
				if (hits == null) {
					hits = ConcurrentHashMap.newKeySet();
					hits.add(entries.get(key));
					contactIndex.put(key, hits);
				} else {
					hits.add(entries.get(key));
				}
				indexed = true;
			}
			return indexed;
		} else {
			return false;
		}
	}

	/**
	 * An empty or symbol-only query finds nothing.
	 */
	public Set<String> searchContact(String contact) {
		// Every contact under a matching key counts as hitted; the ones that share an exact
		// reading with the query under that key also go into filtered, and both sets grow across
		// keys.
		Map<String, InnerContact> entries = buildContactEntries(contact);
		Set<String> hits = new HashSet<String>();
		if (entries == null) {
			return hits;
		}

		Set<InnerContact> hitted = new HashSet<InnerContact>();
		Set<InnerContact> filtered = new HashSet<InnerContact>();

		for (String key : entries.keySet()) {
			InnerContact ic = entries.get(key);
			if (contactIndex.containsKey(key)) {
				for (InnerContact c : contactIndex.get(key)) {
					hitted.add(c);
					for (String pinyin : ic.mPinyinSet) {
						if (c.mPinyinSet.contains(pinyin)) {
							filtered.add(c);
						}
					}
				}

				// Once any key has yielded an exact-reading match, hits holds only those; a query
				// read "zhang" and a contact read "zang" share key "zan" but no reading, so that
				// contact appears only if no exact match exists.
				if (filtered.size() > 0) {
					hits.clear(); // fuzzy-only hits of earlier keys give way
					for (InnerContact c : filtered) {
						hits.add(c.mOriginal);
					}
				} else {
					for (InnerContact c : hitted) {
						hits.add(c.mOriginal);
					}
				}
			}
		}

		// With no key matching exactly, any index key containing a query key counts, so a query
		// key "zan" finds a longer stored key "zansan".
		if (hits.size() == 0) {
			for (String key : entries.keySet()) {
				for (String inside : contactIndex.keySet()) {
					if (inside.contains(key)) {
						for (InnerContact inner : contactIndex.get(inside)) {
							hits.add(inner.mOriginal);
						}
					}
				}
			}
		}

		return hits;
	}

	private Map<String, InnerContact> buildContactEntries(String contact) {
		String symbolsRemoved;
		if (TextUtils.isEmpty(contact)) {
			return null;
		} else {
			symbolsRemoved = removeSymbols(contact);
		}

		if (TextUtils.isEmpty(symbolsRemoved)) {
			return null;
		}

		List<Map<String, String>> contactPinyins = new ArrayList<Map<String, String>>();
		for (int i = 0; i < symbolsRemoved.length(); i++) {
			char c = symbolsRemoved.charAt(i);
			Map<String, String> charPinyins = new HashMap<String, String>();
			// Both bounds are exclusive, and a character with no readings is dropped from the
			// combination.
			if (c > '\u4e00' && c < '\u9fa5') {
				String[] pinyinArray = null;
				try {
					pinyinArray = PinyinHelper.toHanyuPinyinStringArray(c,
							pinyinFormat);
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
				if (pinyinArray != null && pinyinArray.length > 0) {
					for (String pinyin : pinyinArray) {
						if (!TextUtils.isEmpty(pinyin)) {
							charPinyins.put(pinyin, applyFuzzyRules(pinyin));
						}
					}
					if (charPinyins.size() > 0) {
						contactPinyins.add(charPinyins);
					}
				}
			} else {
				// Digits and letters stand for themselves, with no fuzzy rule applied.
				charPinyins.put(String.valueOf(c), String.valueOf(c));
				contactPinyins.add(charPinyins);
			}
		}

		Map<String, String> combinePinyins = combinePinyinVariants(contactPinyins);
		Map<String, InnerContact> entries = new HashMap<String, FuzzyMatching.InnerContact>();

		if (combinePinyins != null && combinePinyins.size() > 0) {
			for (String pinyin : combinePinyins.keySet()) {
				String fuzzyPinyin = combinePinyins.get(pinyin);
				// Several exact spellings can reduce to one fuzzy key; they share one InnerContact
				// and its pinyin set.
				if (entries.containsKey(fuzzyPinyin)) {
					entries.get(fuzzyPinyin).mPinyinSet.add(pinyin);
				} else {
					InnerContact ic = new InnerContact();
					ic.mOriginal = contact;
					ic.mSymbolsRemoved = symbolsRemoved;
					ic.mPinyinSet.add(pinyin);
					ic.mFuzzyPinyin = fuzzyPinyin;
					entries.put(fuzzyPinyin, ic);
				}
			}
		}
		return entries;
	}

	/**
	 * One name under one fuzzy key: mPinyinSet holds the exact readings that reduce to
	 * mFuzzyPinyin.
	 */
	static class InnerContact {
		public Set<String> mPinyinSet = new HashSet<String>();
		String mFuzzyPinyin;
		public String mSymbolsRemoved;
		public String mOriginal;
	}

	private Map<String, String> combinePinyinVariants(
			List<Map<String, String>> pinyinSets) {

		// Builds the cartesian product of the readings as exact string to fuzzy string, so rows
		// multiplies with each character: readings {a0,a1} and {b0,b1,b2} give 6 rows, a0b0, a0b1,
		// a0b2, a1b0, a1b1, a1b2.
		int rows = 1;
		for (Map<String, String> set : pinyinSets) {
			rows *= set.size();
		}
		String[] result = new String[rows];
		String[] values = new String[rows];
		int pinyinVaritions = 1;
		for (Map<String, String> set : pinyinSets) {
			pinyinVaritions *= set.size();
			// Each character writes its readings in blocks of runLength cells and cycles them: the
			// first set above has runLength 3 (a0 a0 a0 a1 a1 a1), the second has runLength 1
			// repeated twice (b0 b1 b2 b0 b1 b2).
			int runLength = rows / pinyinVaritions;
			int repeat = rows / (set.size() * runLength);
			int counter = 0;
			int resultIndex = 0;
			String[] pys = set.keySet().toArray(new String[0]);
			for (String charToString : set.keySet()) {
				for (int i = 0; i < repeat; i++) {
					if (counter == set.size()) {
						counter = 0;
					}
					for (int k = 0; k < runLength; k++) {
						String prefix = result[resultIndex] == null ? ""
								: result[resultIndex];
						result[resultIndex] = prefix + pys[counter];
						String valuePrefix = values[resultIndex] == null ? ""
								: values[resultIndex];
						values[resultIndex] = valuePrefix
								+ set.get(pys[counter]);
						resultIndex++;
					}
					counter++;
				}
			}
		}
		// No character has a reading: there is no variant.
		if (pinyinSets.isEmpty()) {
			return null;
		} else {
			Map<String, String> map = new HashMap<String, String>(rows);
			for (int i = 0; i < rows; i++) {
				map.put(result[i], values[i]);
			}
			return map;
		}
	}

}
