/*
 * Fetches horoscope XML with a GET, parses it into an Astrology and caches it until the latest
 * record date, then hands it to the given listener on success.
 */
package com.lorvalor.network.requests;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.lorvalor.rainbow.model.horoscopes.Astrology;
import com.lorvalor.rainbow.model.horoscopes.HoroscopeXMLParser;
import com.lorvalor.rainbow.model.horoscopes.Record;

import java.io.ByteArrayInputStream;

/**
 * Unmarshall a Horoscope XML into a Java object
 */
public final class HoroscopeRequest extends Request<Astrology> {

  private final Response.Listener<Astrology> _listener;

  public HoroscopeRequest(String url, Response.Listener<Astrology> listener, Response.ErrorListener errorListener) {
    super(Method.GET, url, errorListener);
    _listener = listener;
  }

  @Override
  public final Response<Astrology> parseNetworkResponse(NetworkResponse response) {
    try {
      Astrology astrology = new HoroscopeXMLParser().parse(new ByteArrayInputStream(response.data));

      // Starting from the current time keeps the expiry from being in the past; the loop raises it
      // to the newest record date, so records dated yesterday and tomorrow give tomorrow.
      long dateInMillis = System.currentTimeMillis();
      for (Record record : astrology.getRecords()) {
        long tmpDate = record.getDate().getTime();
        if (dateInMillis < tmpDate)
          dateInMillis = tmpDate;
      }

      Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
      if (cacheEntry != null) {
        // Setting both soft and hard TTL keeps Volley from refreshing or expiring the entry before
        // that date.
        cacheEntry.softTtl = dateInMillis;
        cacheEntry.ttl = dateInMillis;
      }

      return Response.success(astrology, cacheEntry);

    } catch (Exception e) {
      // Any failure while parsing or reading record dates becomes an error sent to the error
      // listener.
      return Response.error(new VolleyError(e));
    }
  }

  @Override
  public final void deliverResponse(Astrology response) {
    _listener.onResponse(response);
  }
}
