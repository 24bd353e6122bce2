/*
 * Declares a Retrofit GET endpoint whose Observable emits comic strips grouped by date.
 */
package com.lorvalor.android.comics.services;

import com.lorvalor.android.comics.model.ComicStrip;

import java.util.Date;
import java.util.List;
import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface ComicsApiService {
    /**
     * The from and to strings are passed unchanged as query parameters.
     */
    @GET("/api/v1/comics")
    Observable<Map<Date, List<ComicStrip>>> getComicsObservable(@Query("from") String from, @Query("to") String to);
}
