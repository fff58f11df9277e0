/*
 * Results of a bulk action: success and failure counts plus error messages.
 */
package com.pelralio.suite.store.dto;

import java.util.List;

public record CrmClientBulkResponse(int ok, int fail, List<String> errors) {}
