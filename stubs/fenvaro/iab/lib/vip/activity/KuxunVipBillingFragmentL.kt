// Stand-in for the billing library's VIP purchase page (landscape): the portrait stand-in's page.
package fenvaro.iab.lib.vip.activity

class KuxunVipBillingFragmentL : KuxunVipBillingFragmentP()
