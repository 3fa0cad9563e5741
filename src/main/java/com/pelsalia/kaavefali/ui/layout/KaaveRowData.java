/*
 * Empty common base type for the row models in this package.
 */
package com.pelsalia.kaavefali.ui.layout;

class KaaveRowData {
}
