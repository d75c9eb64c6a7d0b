// Stand-in for AMap SDK com.amap.api.services.poisearch.PoiItemDetail: a place's details. Only named by
// OnPoiSearchListener; the stand-in has no detail search, so none is ever made.
package com.amap.api.services.poisearch;

public class PoiItemDetail {
}
