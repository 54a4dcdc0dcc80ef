package com.veltaren.motolive.domain.taxi.listeners;

import com.veltaren.motolive.domain.taxi.models.Corrida;

import java.util.ArrayList;

/**
 * corridas is null when the fetch failed; nextPageUrl is empty on the last page.
 */
public interface CorridasListener {
    void callbackCorridasList(ArrayList<Corrida> corridas, String nextPageUrl);
}
