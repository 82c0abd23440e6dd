/*
 * WikiInterface calls WikiReady on each added listener after storing page HTML.
 */
package com.RALRIRIO.readforme;

interface WikiListener {       
        public void WikiReady();
}
