/*
 * Persists SDK values in one private SharedPreferences file reached through the app context: typed
 * getters and setters, two read-only lookups of fixed keys, and an order list kept per app id as a
 * JSON array string. saveOrder replaces an entry with the same orderId and appends it with a
 * timestamp, removeOrder drops entries by orderId, and getOrders parses the list back. Setters use
 * apply, so readers in this process see a value at once while the disk write happens later.
 */
package com.quatetia.sdk.utils;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.quatetia.sdk.app.AppContext;

public class PreferenceStore {

	public static void setString(String key, String value) {
		AppContext
				.getContext()
				.getSharedPreferences("qwradslfkjalser", Context.MODE_PRIVATE)
				.edit().putString(key, value).apply();
	}


	public static String getString(String key, String defaultValue) {
		return AppContext
				.getContext()
				.getSharedPreferences("qwradslfkjalser", Context.MODE_PRIVATE)
				.getString(key, defaultValue);
	}


	public static void setInt(String key, int value) {
		AppContext
				.getContext()
				.getSharedPreferences("qwradslfkjalser", Context.MODE_PRIVATE)
				.edit().putInt(key, value).apply();
	}


	public static int getInt(String key, int defaultValue) {
		return AppContext
				.getContext()
				.getSharedPreferences("qwradslfkjalser", Context.MODE_PRIVATE)
				.getInt(key, defaultValue);
	}

	public static long getLong(String key, long defaultValue) {
		return AppContext
				.getContext()
				.getSharedPreferences("qwradslfkjalser", Context.MODE_PRIVATE)
				.getLong(key, defaultValue);
	}

	public static void setLong(String key, long value) {
		AppContext
				.getContext()
				.getSharedPreferences("qwradslfkjalser", Context.MODE_PRIVATE)
				.edit().putLong(key, value).apply();
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		return AppContext
				.getContext()
				.getSharedPreferences("qwradslfkjalser", Context.MODE_PRIVATE)
				.getBoolean(key, defaultValue);
	}

	public static void setBoolean(String key, boolean value) {
		AppContext
				.getContext()
				.getSharedPreferences("qwradslfkjalser", Context.MODE_PRIVATE)
				.edit().putBoolean(key, value).apply();
	}


	public static String getStoredJsonValue(String key) {
		// The value under this key must hold a JSON object; a missing key, bad JSON or a missing
		// field all give null.
		String object = getString("agqrasldfserwe", null);
		if (object == null) {
			return null;
		}
		try {
			JSONObject jsonObject = new JSONObject(object);
			// toString turns any value into text, e.g. the number 5 gives "5".
			return jsonObject.get(key).toString();
		} catch (JSONException e) {
			return null;
		}
	}


	public static String getStoredData() {
		return getString("adsadas123123", null);
	}
	/**
	 * 存储订单信息
	 */
	public static void saveOrder(String appId, JSONObject jsonObject) {
		// Each appId has its own list, e.g. appId "a1" is stored under "a1order_list".
		String orders = getString(appId + "order_list", null);
		if (orders == null) {
			orders = new JSONArray().toString();
		}

		try {
			JSONArray array = new JSONArray(orders);
			for (int i = 0; i < array.length(); i++) {
				// If either object lacks orderId, get throws and the handler leaves the stored
				// list unchanged; only the first match is removed.
				if (array.getJSONObject(i).get("orderId").equals(jsonObject.get("orderId"))) {
					// Removal goes through the array's private values list by reflection; if that
					// field cannot be reached, the handlers below skip the save.
					Field membersField = JSONArray.class.getDeclaredField("values");
					membersField.setAccessible(true);
					@SuppressWarnings("unchecked")
					List<Object> members = (List<Object>) membersField.get(array);
					members.remove(i);
					break;
				}
			}
			// 存入订单时间(s)
			jsonObject.put("time", System.currentTimeMillis() / 1000);
			array.put(jsonObject);
			setString(appId + "order_list", array.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 删除订单信息
	 */
	public static void removeOrder(String appId, String orderId) {
		try {
			List<Object> list = new ArrayList<>();
			String orders = getString(appId + "order_list", null);
			if (orders == null) {
				return;
			}

			JSONArray array = new JSONArray(orders);
			for (int i = 0; i < array.length(); i++) {
				// Every entry with this orderId is dropped, not only the first; orderId must be
				// non-null.
				if (!orderId.equals(((JSONObject) array.get(i)).getString("orderId"))) {
					list.add(array.get(i));
				}
			}
			array = new JSONArray(list);
			setString(appId + "order_list", array.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取订单列表信息
	 */
	public static JSONArray getOrders(String appId) {
		String list = getString(appId + "order_list", null);
		if (list == null) {
			return new JSONArray();
		}
		JSONArray orderArray;
		try {
			orderArray = new JSONArray(list);
		} catch (JSONException e) {
			// Unparseable stored text counts as an empty list; the result is a fresh parse, so
			// changes to it are not saved.
			orderArray = new JSONArray();
		}
		return orderArray;
	}


}
