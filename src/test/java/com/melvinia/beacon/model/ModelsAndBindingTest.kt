/*
 * Checks the JSON mapping of two models, the device clock wrapper, and the viewBinding delegate's
 * tie to a fragment's view lifecycle. The nested fragment provides a minimal view and a binding
 * class for the last test.
 */
package com.melvinia.beacon.model

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewbinding.ViewBinding
import json.ParserFactory
import com.melvinia.beacon.internal.core.model.DocsConfigApi
import com.melvinia.beacon.internal.core.util.AndroidDeviceTime
import com.melvinia.common.extensions.viewBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelsAndBindingTest {

    class BoundFragment : Fragment() {
        /**
         * The binding only wraps the root view it is given, so each binding can be matched to the
         * view it was made for.
         */
        class Binding(override val root: View) : ViewBinding

        val binding by viewBinding(::Binding)

        /**
         * A plain FrameLayout serves as the view, and it becomes the binding's root.
         */
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?) = FrameLayout(inflater.context)
    }

    @Test
    fun `models go to and from JSON under their field names`() {
        val articles = ParserFactory().create(SerializableSuggestedArticle::class.java)
        val article = SerializableSuggestedArticle("a1", "https://docs.example.com/a1", "Install")
        // Fields are written under their own names, in the order id, url, title.
        assertEquals("""{"id":"a1","url":"https://docs.example.com/a1","title":"Install"}""", articles.toJson(article))
        // Fields missing from the JSON take their default values, so the result equals a model
        // built from the id alone.
        assertEquals(SerializableSuggestedArticle(id = "a1"), articles.fromJson("""{"id":"a1"}"""))

        val docs = ParserFactory().create(DocsConfigApi::class.java)
        val config = docs.fromJson("""{"siteVisible":true,"domains":["docs.example.com","help.example.com"]}""")!!
        // baseDocsUrl comes out as the first entry of domains. With no domains, it is null.
        assertEquals(true to "docs.example.com", config.siteVisible to config.baseDocsUrl)
        assertNull(docs.fromJson("{}")!!.baseDocsUrl)
    }

    @Test
    fun `device time reads the clock each time`() {
        val time = AndroidDeviceTime()
        val first = time.now
        // The sleep makes the second reading later, which shows that now is read on every access
        // and not stored.
        Thread.sleep(5)
        assertTrue(time.now.isAfter(first))
    }

    @Test
    fun `a fragment's binding lives as long as its view`() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = BoundFragment()
        // Before the fragment has a view, reading the binding throws IllegalStateException.
        assertTrue(runCatching { fragment.binding }.exceptionOrNull() is IllegalStateException)

        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val first = fragment.binding
        // Reading the binding twice while the view exists gives the same instance.
        assertSame(first, fragment.binding)
        // Detaching destroys the view and attaching creates a new one, so the binding after that
        // is a new instance built on the current view.
        activity.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        assertNotSame(first, fragment.binding)
        assertSame(fragment.requireView(), fragment.binding.root)
    }
}
