/* Stand-ins for appcompat's MenuPresenter.Callback (MenuCallback: close and open-submenu) and MenuBuilder (MenuModel). */
package menu

interface MenuCallback {
    fun onStateChanged(menu: MenuModel, closing: Boolean)
    fun isLoaded(menu: MenuModel): Boolean
}

class MenuModel
