package com.quinny898.library.persistentsearch;

/**
 * Stand-in for a search result of the persistent search box library (it can't be had here). The
 * box offers no result list, so none is ever made.
 */
public class SearchResult {
}
