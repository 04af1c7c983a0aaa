/*
 * Serializable single-method callback: deleteFav receives one String code.
 */
package com.pelnobex.campusm.fragment.map;

import java.io.Serializable;

public interface IDeleteFavListener extends Serializable {
    void deleteFav(String code);
}
