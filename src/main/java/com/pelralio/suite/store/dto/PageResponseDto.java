/*
 * Mirrors a serialised paged result field by field, then rebuilds a Spring Page through toPage,
 * which reads only content, number, size and totalElements and lets PageImpl derive the rest.
 */
package com.pelralio.suite.store.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

@Data
@NoArgsConstructor
public class PageResponseDto<T> {

    @JsonProperty("content")
    private List<T> content;

    @JsonProperty("totalElements")
    private long totalElements;

    @JsonProperty("totalPages")
    private int totalPages;

    @JsonProperty("number")
    private int number;

    @JsonProperty("size")
    private int size;

    @JsonProperty("first")
    private boolean first;

    @JsonProperty("last")
    private boolean last;

    @JsonProperty("numberOfElements")
    private int numberOfElements;

    @JsonProperty("empty")
    private boolean empty;

    /**
     * Reconstitue un {@link Page} local à partir de la page brute reçue.
     */
    public Page<T> toPage(Pageable inboundRequest) {
        List<T> list = content != null ? content : Collections.emptyList();
        // A negative page index is clamped to 0, which PageRequest.of accepts.
        int pageNumber = Math.max(number, 0);
        int pageSize = size;
        // A page size of zero or less falls back to the inbound page size, or 1, but never below
        // the item count: with size 0, an inbound size of 20 and 35 items, the result is 35.
        if (pageSize <= 0) {
            int hinted = inboundRequest != null && inboundRequest.getPageSize() > 0 ? inboundRequest.getPageSize() : 1;
            pageSize = Math.max(hinted, Math.max(list.size(), 1));
        }
        Pageable pageable = PageRequest.of(pageNumber, pageSize);
        return new PageImpl<>(list, pageable, Math.max(totalElements, 0L));
    }
}
