/*
 * Empty view model for the home screen; it holds no state.
 */
package com.elvovia.sendfreetextsms.ui.home;

import androidx.lifecycle.ViewModel;

public class HomeViewModel extends ViewModel {
}
