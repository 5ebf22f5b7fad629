package com.neusoft.utils;

/**
 * Province and city names for the province/city spinners of Keyword and CarFriendsAllSearch.
 * city[i] lists the cities of province[i]. Every name is a key of CityContent.CITYTOCODE, and
 * every name is the CodeContants.CODETOCITY name of its code.
 */
public class ConstData {

	public static final String[] province = {
			"北京", "天津", "河北", "山西", "内蒙古", "辽宁", "吉林", "黑龙江", "上海", "江苏",
			"浙江", "安徽", "福建", "江西", "山东", "河南", "湖北", "湖南", "广东", "广西",
			"海南", "重庆", "四川", "贵州", "云南", "西藏", "陕西", "甘肃", "青海", "宁夏",
			"新疆", "台湾", "香港", "澳门" };

	public static final String[][] city = {
			{ "北京市" },
			{ "天津市" },
			{ "石家庄市", "唐山市", "保定市" },
			{ "太原市", "大同市" },
			{ "呼和浩特市", "包头市" },
			{ "沈阳市", "大连市" },
			{ "长春市", "吉林市" },
			{ "哈尔滨市", "齐齐哈尔市" },
			{ "上海市" },
			{ "南京市", "无锡市", "苏州市" },
			{ "杭州市", "宁波市", "温州市" },
			{ "合肥市", "芜湖市" },
			{ "福州市", "厦门市" },
			{ "南昌市" },
			{ "济南市", "青岛市" },
			{ "郑州市", "洛阳市" },
			{ "武汉市", "宜昌市" },
			{ "长沙市" },
			{ "广州市", "深圳市", "珠海市", "佛山市", "东莞市" },
			{ "南宁市", "桂林市" },
			{ "海口市", "三亚市" },
			{ "重庆市" },
			{ "成都市", "绵阳市" },
			{ "贵阳市" },
			{ "昆明市" },
			{ "拉萨市" },
			{ "西安市" },
			{ "兰州市" },
			{ "西宁市" },
			{ "银川市" },
			{ "乌鲁木齐市" },
			{ "台湾" },
			{ "香港" },
			{ "澳门" }
	};

	private ConstData() {
	}
}
