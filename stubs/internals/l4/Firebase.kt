/* Stand-ins for two Firebase classes the bundles only cast to (package l4). */
package l4

class p_2

class g_2
