/*
 * Declares the search overloads NorbetorClient implements with a narrower return type.
 */
package io.norbetor;

import io.norbetor.model.NorbetorObject;
import io.norbetor.model.SearchOptions;

interface LegacySearchSignatures {
  NorbetorObject search(String query);
  NorbetorObject search(String query, SearchOptions options);
}
